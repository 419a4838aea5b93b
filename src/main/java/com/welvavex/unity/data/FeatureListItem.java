/*
 * Serializable list row for one map feature, holding its feature info, geometry, local id,
 * optional server id, description and display attributes, plus a mutable checked flag. Display
 * text falls back to an id when the description is blank or just repeats the local id. The item
 * exposes its geometry and id to location consumers through ILocateable.
 */
package com.welvavex.unity.data;

import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.unity.ui.ILocateable;

import java.io.Serializable;
import java.util.Map;

public class FeatureListItem implements Serializable, ILocateable
{
    private static final long serialVersionUID = -1L;
    /**
     * Transient, so after Java deserialization this is null even though it is final.
     */
    private final transient Map<String, Object> displayAttributes;

    private final FeatureInfo featureInfo;
    private final long id;
    private final String description;
    private final Long serverId;
    private MapGeometry geometry;
    private boolean checked;
    /**
     * Only set by the seven-argument constructor; null otherwise.
     */
    private Object feature;

    public Object getFeature()
    {
        return feature;
    }

    public FeatureListItem(FeatureInfo featureInfo, MapGeometry geometry, long id, String description, Map<String, Object> displayAttributes, Long serverId)
    {
        this.featureInfo = featureInfo;
        this.geometry = geometry;
        this.id = id;
        this.description = description;
        this.displayAttributes = displayAttributes;
        this.checked = false;
        this.serverId = serverId;
    }

    public FeatureListItem(FeatureInfo featureInfo, MapGeometry geometry, long id, String description, Map<String, Object> displayAttributes, Long serverId, Object feature)
    {
        this(featureInfo, geometry, id, description, displayAttributes, serverId);
        this.feature = feature;
    }

    @Override
    public String toString()
    {
        return id + " ('" + description + "')";
    }

    /**
     * If the description is empty or equals the local id, the server id is preferred: id 42,
     * description "42", server id 1001 gives "1001", and with no server id it gives "42".
     */
    public String getDisplayText()
    {
        String result = description;
        if (TextUtils.isEmpty(result) || result.equals(String.valueOf(id)))
        {
            if (serverId != null)
            {
                result = String.valueOf(serverId);
            }
            else
            {
                result = String.valueOf(id);
            }
        }
        return result;
    }

    public FeatureInfo getFeatureInfo()
    {
        return featureInfo;
    }

    public long getId()
    {
        return id;
    }

    public Long getServerId()
    {
        return serverId;
    }

    public String getDescription()
    {
        return description;
    }

    public MapGeometry getGeometry()
    {
        return geometry;
    }

    public FeatureListItem setGeometry(MapGeometry geometry)
    {
        this.geometry = geometry;
        return this;
    }

    public Map<String, Object> getDisplayAttributes()
    {
        return displayAttributes;
    }

    /**
     * Joins layer URL and local id with exactly one slash, so ".../layer/" and ".../layer" both
     * give ".../layer/42" for id 42; needs non-null feature info.
     */
    public String getFeatureUrl()
    {
        String layerUrl = featureInfo.getMapLayer().getLayerUrl();
        if (layerUrl.endsWith("/"))
        {
            return featureInfo.getMapLayer().getLayerUrl() + id;
        }
        return featureInfo.getMapLayer().getLayerUrl() + "/" + id;
    }

    public String getMapLayerUrl()
    {
        // Empty string when there is no feature info, unlike getFeatureUrl.
        return featureInfo != null ? featureInfo.getMapLayer().getLayerUrl() : "";
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    // implements ILocateable
    @Override
    public MapGeometry getLocation()
    {
        return geometry;
    }

    /**
     * Same geometry as getLocation.
     */
    @Override
    public MapGeometry getAlternativeLocation()
    {
        return getGeometry();
    }

    @Override
    public String getKey()
    {
        return String.valueOf(getId());
    }
}
