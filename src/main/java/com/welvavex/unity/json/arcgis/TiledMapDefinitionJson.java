package com.welvavex.unity.json.arcgis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.unity.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the JSON response from an ArcGIS TiledMap definition inquiry.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = { "valid", "jsonDataType", "basemapUrl" })
public class TiledMapDefinitionJson extends JsonObject
{
    private static final long serialVersionUID = -1L;

    /**
     * Stores the basemap url. Used to associate with the TiledMapDefinitionJson.
     *
     * URL request: <BASEMAP URL>?f=pjson
     *
     * Example: http://services.arcgisonline.com/arcgis/rest/services/World_Topo_Map/MapServer?f=pjson
     */
    private String _basemapUrl;

    private SpatialReferenceJson _spatialReference;

    // Units for all the map service and graphics.
    private String _units;

    /**
     * Image units per pixels required before the service is made available.
     * MapServer: Optional.
     * ImageServer: Mandatory.
     */
    private double _minScale = 0;

    /**
     * Image units per pixels required before the service is made unavailable.
     * MapServer: Optional.
     * ImageServer: Mandatory.
     */
    private double _maxScale = 0;

    private ExtentJson _fullExtent;

    private DocumentInfoJson _documentInfo;

    private String _copyrightText;

    private boolean _singleFusedMapCache;

    @Override
    public IJsonObject.JsonDataType getJsonDataType()
    {
        return IJsonObject.JsonDataType.ARCGIS_TILED_LAYER_DEF;
    }

    // Child objects are validated first and their exceptions propagate at once. This object's own
    // missing fields are reported only when every present child is valid.
    @Override
    public void validate() throws DataValidationException
    {
        // Validate child objects.
        if (_spatialReference != null) _spatialReference.validate();
        if (_fullExtent != null) _fullExtent.validate();
        if (_documentInfo != null) _documentInfo.validate();

        final List<String> missingFields = new ArrayList<String>();

        try
        {
            super.validate();
        }
        catch (final DataValidationException e)
        {
            missingFields.addAll(e.getMissingFields());
        }

        if (_spatialReference == null) missingFields.add("spatialReference");
        if (TextUtils.isEmpty(_units)) missingFields.add("units");
        // A nonzero minimum scale below the maximum flags both fields; 0 means no limit. For example, min 1000 with max 5000
        // reports both, while min 5000 with max 1000, or the default 0 and 0, passes. Otherwise
        // each scale is checked only for being negative.
        if (_minScale != 0 && _minScale < _maxScale)
        {
            missingFields.add("minScale");
            missingFields.add("maxScale");
        }
        else
        {
            if (_minScale < 0) missingFields.add("minScale");
            if (_maxScale < 0) missingFields.add("maxScale");
        }

        if (_fullExtent == null) missingFields.add("fullExtent");

        if (!missingFields.isEmpty()) throw new DataValidationException(this, missingFields);
    }

    // Identity is the basemap URL alone, which is never read from the response. It must be set
    // before comparing, hashing or printing.
    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TiledMapDefinitionJson that = (TiledMapDefinitionJson) o;
        if (!_basemapUrl.equals(that._basemapUrl))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return _basemapUrl.hashCode();
    }

    @Override
    public String toString()
    {
        return _basemapUrl;
    }

    public String getBasemapUrl()
    {
        return _basemapUrl;
    }

    public void setBasemapUrl(final String basemapUrl)
    {
        _basemapUrl = basemapUrl;
    }

    public SpatialReferenceJson getSpatialReference()
    {
        return _spatialReference;
    }

    public void setSpatialReference(final SpatialReferenceJson spatialReference)
    {
        _spatialReference = spatialReference;
    }

    public String getUnits()
    {
        return _units;
    }

    public void setUnits(final String units)
    {
        _units = units;
    }

    public double getMinScale()
    {
        return _minScale;
    }

    public void setMinScale(final double minScale)
    {
        _minScale = minScale;
    }

    public double getMaxScale()
    {
        return _maxScale;
    }

    public void setMaxScale(final double maxScale)
    {
        _maxScale = maxScale;
    }

    public ExtentJson getFullExtent()
    {
        return _fullExtent;
    }

    public void setFullExtent(final ExtentJson fullExtent)
    {
        _fullExtent = fullExtent;
    }

    public DocumentInfoJson getDocumentInfo()
    {
        return _documentInfo;
    }

    public void setDocumentInfo(final DocumentInfoJson documentInfo)
    {
        _documentInfo = documentInfo;
    }

    public String getCopyrightText()
    {
        return _copyrightText;
    }

    public void setCopyrightText(final String copyrightText)
    {
        _copyrightText = copyrightText;
    }

    public boolean isSingleFusedMapCache()
    {
        return _singleFusedMapCache;
    }

    public void setSingleFusedMapCache(final boolean singleFusedMapCache)
    {
        _singleFusedMapCache = singleFusedMapCache;
    }
}
