/*
 * Models one layer of a map service: its display settings, type strings, layer index and link to a
 * MapService. From these it derives a layer kind and the REST URLs for the layer, its feature
 * service and its tiled map service. The URL methods rewrite mapService.getRestUrl() with regular
 * expressions, so they need the service to be set. deepLoadMapLayers swaps in fully loaded
 * services for the service references that queries attach to each layer. Static finders query
 * MapLayerTable by type, URL or user. Jackson builds instances through MapLayerInstantiator, which
 * calls create and thus the Factory that setFactory must have registered first.
 */
package com.welvavex.unity.model.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonValueInstantiator;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.common.AbstractIdentityModel;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.data.AuthCredentials;
import com.welvavex.unity.db.config.sql.MapLayerTable;
import com.welvavex.unity.db.config.sql.MapServiceTable;
import com.welvavex.unity.json.arcgis.FeatureLayerDefinitionJson;
import com.welvavex.unity.map.BaseMapUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonValueInstantiator(MapLayerInstantiator.class)
public class MapLayer extends AbstractIdentityModel implements IJsonObject, Serializable
{
    private static final long serialVersionUID = -6103561474905895893L;

    /**
     * Supplies the instances returned by create, so the registering code decides which MapLayer
     * class is actually built.
     */
    public interface Factory
    {
        MapLayer create();
    }

    /**
     * @return true if this map layer is a WebMapLayer object. WebMapLayer objects have a
     *         negative Id and a non-null webMapLayerId.
     */
    public boolean isWebMapLayer()
    {
        return (getId() < 0L && webMapLayerId != null);
    }

    /**
     * Types of map layers.
     * <p>
     * Use {@link MapLayer#getMapLayerType()} to determine the correct type for a layer rather than
     * reading the featureType/layerType fields directly.
     */
    public enum MapLayerType
    {
        /**Base map layer*/
        Base,
        /**Work Order feature layer feature*/
        WorkOrderDetail,
        /**Domain item*/
        DomainItem,
        /**Work Order Form feature layer feature*/
        WorkOrderForm,
        /**Any other feature layers*/
        ASSET,
        TABLE,
        /** Pressure Heat Map service */
        PressureHeatMap, 
        FeatureCollection,
        GeoprocessingService
    }

    /** display label of the layer */
    private String label = null;
    private String featureType = null;
    /**
     * A null or negative index means the layer has no index: getLayerUrl then falls back to the
     * service URL, and getFeatureLayerUrl throws.
     */
    public Integer layerIndex = null;
    private String layerType = null;
    private boolean viewable = false;
    private String layerName = null;
    private boolean workOrderAsset = false;
    private String identityColumn = null;
    private List<Long> platformIds = new ArrayList<Long>();
    private int sortOrder = 0;
    private String layerDefinitionJson;
    private Float opacity;
    
    protected String popupInfoJson;

    protected String spatialReferenceText;

    /**
     * Changes classification: when true, WorkOrderDetail and DomainItem feature types are classed
     * as ASSET by getMapLayerType and are also let through by addAssetWhereClause.
     */
    private boolean online = false;

    protected String webMapLayerId;
    private MapService mapService;

    @Override
    public IJsonObject.JsonDataType getJsonDataType()
    {
        return IJsonObject.JsonDataType.MAP_LAYER;
    }

    @Override
    public void validate() throws DataValidationException
    {
        // Collects every missing field before throwing, so a single exception reports all of them.
        List<String> missingFields = new ArrayList<String>();

        // Any negative id is treated as missing, so a web map layer, which has a negative id,
        // fails validation here.
        if (getId() < 0)
        {
            missingFields.add("id");
        }
        if (mapService == null)
        {
            missingFields.add("mapService");
        }
        // Adds "platform" at most once: the break stops the loop at the first -1 id.
        for (long platformId : platformIds)
        {
            if (platformId == -1)
            {
                missingFields.add("platform");
                break;
            }
        }
        if (!missingFields.isEmpty())
        {
            throw new DataValidationException(this, missingFields);
        }
    }

    public void setOnline(boolean online)
    {
        this.online = online;
    }

    public boolean isOnline()
    {
        return online;
    }

    public MapService getMapService()
    {
        return mapService;
    }

    public void setMapService(final MapService mapService)
    {
        this.mapService = mapService;
    }

    public void setMapServiceId(final long id)
    {
        // Builds a service that holds only the id; deepLoadMapLayers later replaces it with the
        // full service.
        MapService mapService = new MapService();
        mapService.setId(id);
        this.mapService = mapService;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getLayerName()
    {
        return layerName;
    }

    public void setLayerName(String layerName)
    {
        this.layerName = layerName;
    }

    public String getFeatureType()
    {
        return featureType;
    }

    public void setFeatureType(String featureType)
    {
        this.featureType = featureType;
    }

    public Integer getLayerIndex()
    {
        return layerIndex;
    }

    public void setLayerIndex(Integer layerIndex)
    {
        this.layerIndex = layerIndex;
    }

    public String getLayerType()
    {
        return layerType;
    }

    public void setLayerType(String layerType)
    {
        this.layerType = layerType;
    }

    public boolean isViewable()
    {
        return viewable;
    }

    public void setViewable(boolean viewable)
    {
        this.viewable = viewable;
    }

    public boolean isWorkOrderAsset()
    {
        return workOrderAsset;
    }

    public void setWorkOrderAsset(boolean workOrderAsset)
    {
        this.workOrderAsset = workOrderAsset;
    }

    public String getIdentityColumn()
    {
        return identityColumn;
    }

    public void setIdentityColumn(String identityColumn)
    {
        this.identityColumn = identityColumn;
    }

    public List<Long> getPlatformIds()
    {
        return platformIds;
    }

    public void setPlatformIds(List<Long> platformIds)
    {
        this.platformIds = platformIds;
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public String getLayerDefinitionJson()
    {
        return layerDefinitionJson;
    }

    public void setLayerDefinitionJson(String layerDefinitionJson)
    {
        this.layerDefinitionJson = layerDefinitionJson;
        // Drops the cached parse so that the next getLayerDefinition call parses the new JSON.
        this.layerDefinition = null;
    }

    /**
     * Transient cache of the parsed layerDefinitionJson, so it is never serialized with the layer.
     */
    private transient FeatureLayerDefinitionJson layerDefinition = null;

    @JsonIgnore
    public FeatureLayerDefinitionJson getLayerDefinition()
    {
        // Parses lazily on first use; if the parser returns null, it tries again on the next call.
        if (layerDefinitionJson != null && layerDefinition == null)
        {
            layerDefinition = BaseMapUtils.getFeatureLayerDefinitionJson(layerDefinitionJson);
        }
        return layerDefinition;
    }

    public String getPopupInfoJson()
    {
        return popupInfoJson;
    }

    public void setPopupInfoJson(String popupInfoJson)
    {
        this.popupInfoJson = popupInfoJson;
    }

    /** @return web map layer id string */
    public String getWebMapLayerId()
    {
        return webMapLayerId;
    }

    /**
     * @param webMapLayerId the web map id of this map layer
     */
    public void setWebMapLayerId(String webMapLayerId)
    {
        this.webMapLayerId = webMapLayerId;
    }

    public String getSpatialReferenceText()
    {
        return spatialReferenceText;
    }

    public void setSpatialReferenceText(String spatialReferenceText)
    {
        this.spatialReferenceText = spatialReferenceText;
    }

    @JsonIgnore
    public AuthCredentials getAuthCredentials()
    {
        // Delegates to the map service, so the map service must be set first.
        return mapService.getAuthCredentials();
    }

    @JsonIgnore
    public String getAuthTokenUrl()
    {
        return mapService.getAuthTokenUrl();
    }

    public Float getOpacity()
    {
        return opacity;
    }

    public void setOpacity(Float opacity)
    {
        this.opacity = opacity;
    }

    /**
     * @return the map layer type for the current map layer
     */
    @JsonIgnore
    public MapLayerType getMapLayerType()
    {
        // layerType is tested before featureType, so a layerType of Base wins whatever the
        // featureType. With featureType "WorkOrderDetail", online=false gives WorkOrderDetail, but
        // online=true skips the form check and falls through to ASSET.
        if (MapLayerType.Base.toString().equals(layerType))
        {
            return MapLayerType.Base;
        }
        else if (MapLayerType.PressureHeatMap.toString().equals(layerType))
        {
            return MapLayerType.PressureHeatMap;
        }
        else if (MapLayerType.FeatureCollection.toString().equals(layerType))
        {
            return MapLayerType.FeatureCollection;
        }
        else if (MapLayerType.GeoprocessingService.toString().equals(layerType))
        {
            return MapLayerType.GeoprocessingService;
        }
        else if ((MapLayerType.WorkOrderDetail.name().equals(featureType) || MapLayerType.DomainItem.name().equals(featureType))
                && !online)
        {
            return MapLayerType.WorkOrderDetail;
        }
        else if (MapLayerType.WorkOrderForm.name().equals(featureType))
        {
            return MapLayerType.WorkOrderForm;
        }
        else
        {
            return MapLayerType.ASSET;
        }
    }

    /**
     * 
     * @return the ReST url for the map service as back end feature layer service
     */
    public String getFeatureLayerUrl()
    {
        final MapLayerType mapLayerType = getMapLayerType();

        // Also refuses layers without a non-negative index, because the index is built into the
        // URL.
        if (MapLayerType.Base == mapLayerType || layerIndex == null || layerIndex < 0)
        {
            throw new RuntimeException("Illegal attempt to get feature layer URL for " + mapLayerType + " map layer " + this);
        }
        else
        {
            // Turns the service's trailing MapServer or FeatureServer, plus any numeric suffix,
            // into FeatureServer/index; for example, …/Water/MapServer/5 with index 3 becomes
            // …/Water/FeatureServer/3.
            return mapService.getRestUrl().replaceFirst("((MapServer)|(FeatureServer))(/[0-9]*)?$", "FeatureServer/" + layerIndex);
        }
    }

    /**
     * 
     * @return the ReST url for this layer, or the service url if the layer has no index
     */
    public String getLayerUrl()
    {
        if (layerIndex == null || layerIndex < 0)
        {
            return mapService.getRestUrl();
        }
        else
        {
            // Appends the index only when the URL ends at MapServer or FeatureServer, with an
            // optional slash: …/Water/FeatureServer/ with index 2 becomes …/Water/FeatureServer/2.
            // A URL that already ends in a number is returned unchanged.
            return mapService.getRestUrl().replaceFirst("/((MapServer)|(FeatureServer))/?$", "/$1/" + layerIndex);
        }
    }

    /**
     * Get the MapServer URL of the overall map service.
     */
    public String getTiledServiceUrl()
    {
        // Replaces the service segment and at most one following segment: …/Water/FeatureServer/4
        // becomes …/Water/MapServer.
        return mapService.getRestUrl().replaceFirst("/((MapServer)|(FeatureServer))(/[^/]*)?$", "/MapServer");
    }

    /**
     * @return the ReST url for the back end service, without a trailing layer index
     */
    public String getServiceUrl()
    {
        final MapLayerType mapLayerType = getMapLayerType();

        if (MapLayerType.Base == mapLayerType)
        {
            throw new RuntimeException("Illegal attempt to get feature service URL for " + mapLayerType + " map layer " + this);
        }
        else
        {
            // Strips a trailing slash with any digits after it: …/MapServer/7 becomes …/MapServer,
            // and …/MapServer/ loses only its slash.
            return mapService.getRestUrl().replaceFirst("/[0-9]*$", "");
        }
    }

    /**
     * In-memory selection state only: it is transient and hidden from JSON.
     */
    private transient boolean checked = false;

    @JsonIgnore
    public boolean isChecked()
    {
        return checked;
    }

    @JsonIgnore
    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    @Override
    public String toString()
    {
        return "[id: " + getId() + " service: " + (getMapService() == null? "null" :getMapService().getId()) + " index: " + getLayerIndex() + "] label: "
                + getLabel();
    }

    public static Set<MapLayer> findByType(MapLayerType mapLayerType)
    {
        // Only Base is handled; every other type returns null rather than an empty set.
        switch (mapLayerType)
        {
            case Base:
                // The LinkedHashSet keeps the query's row order.
                Set<MapLayer> mapLayers = MapLayerTable.TABLE.query(new LinkedHashSet<MapLayer>(), false,
                        MapLayerTable.MapLayerColumn.LAYERTYPE + " = ?", new String[]{mapLayerType.toString()});
                return deepLoadMapLayers(false, mapLayers);
            default:
                return null;
        }

    }

    public static MapLayer findByUrl(final String urlString, final long applicationId)
    {
        if (urlString != null)
        {
            final String serviceUrl = getServiceUrl(urlString);
            // Takes the trailing number, so …/MapServer/12/ gives "12". If there is no trailing
            // number, the whole URL is passed on as the index text.
            final String layerIndex = urlString.replaceAll(".*/([0-9]+)/?$", "$1");
            return find(serviceUrl, layerIndex, applicationId);
        }

        return null;
    }

    public static MapLayer find(final String serviceUrl, final String layerIndex, long applicationId)
    {
        final MapService mapService = MapService.findByUrl(serviceUrl, false);
        if (mapService != null)
        {
            // The layer must also be selected for the given application through maplayerselection;
            // all three values are bound as text.
            final Set<MapLayer> mapLayers = MapLayerTable.TABLE.rawQuery(new LinkedHashSet<MapLayer>(), false,
                    " SELECT * from mapLayer WHERE " + MapLayerTable.MapLayerColumn.LAYERINDEX + " = ? AND " + MapLayerTable.MapLayerColumn.MAPSERVICE
                            + " = ? AND  exists (SELECT 1 FROM maplayerselection WHERE application_id = ? AND maplayer_id = maplayer._id)",
                    new String[]{layerIndex, String.valueOf(mapService.getId()), String.valueOf(applicationId)});
            if (mapLayers.size() >= 1)
            {
                if (mapLayers.size() > 1)
                {
                    LogUtils.w("Found multiple map layers for given url and index, this isn't expected..." + serviceUrl + " index " + layerIndex + " found: "
                            + mapLayers.size());
                }

                // If there are several matches, the first one in query order wins.
                final MapLayer mapLayer = mapLayers.iterator().next();
                // Replaces the layer's service reference with the service already found by URL.
                mapLayer.setMapService(mapService);
                return mapLayer;
            }
        }
        return null;
    }

    public static List<MapLayer> findAssetMapLayers(final boolean tempDb, final boolean viewable, Long userId)
    {
        final StringBuilder stringBuilder = new StringBuilder();
        // The asset-clause parameters come first, because its placeholders appear first in the
        // SQL.
        String[] params = addAssetWhereClause(stringBuilder);

        if (viewable)
        {
            // Adds the column on its own as a true/false condition, so no parameter is added.
            stringBuilder.append(" AND ").append(MapLayerTable.MapLayerColumn.VIEWABLE);
        }

        stringBuilder.append(" AND EXISTS (")
                     .append("  SELECT 1")
                     .append("  FROM maplayerselection mls")
                     .append("  INNER JOIN useraccount_application ua")
                     .append("    ON mls.application_id = ua.application_id")
                     .append("  WHERE maplayer._id = mls.maplayer_id")
                     .append("    AND ua.useraccount_id = ?) ");

        // The user id fills the last placeholder, so it is appended last; userId must be non-null
        // because toString is called on it.
        params = addParameter(params, userId.toString());

        final List<MapLayer> mapLayers = MapLayerTable.TABLE.query(tempDb, stringBuilder.toString(), params);
        return deepLoadMapLayers(tempDb, mapLayers);
    }

    public static String[] addParameter(String[] params, String newParam)
    {
        // Copies into an array one slot longer and puts the new value last, leaving the original
        // array unchanged.
        String[] newParams = new String[params.length + 1];
        System.arraycopy(params, 0, newParams, 0, params.length);
        newParams[params.length] = newParam;

        return newParams;
    }

    /**
     * Helper method to query for an asset map layer. Given the SQL string builder, add the WHERE
     * clause excluding base, pressure heat map, feature collection and geoprocessing layers, and
     * excluding work order detail, domain item and work order form layers unless they are online.
     * <p/>
     * This method returns the WHERE clause parameters.
     */
    public static String[] addAssetWhereClause(final StringBuilder sql)
    {
        // The first four placeholders exclude layer types and the next three exclude feature
        // types, in the same order as the seven returned names.
        sql.append(" (" + MapLayerTable.MapLayerColumn.LAYERTYPE + " IS NULL OR " + MapLayerTable.MapLayerColumn.LAYERTYPE + " NOT IN (?, ?, ?, ?)) AND\n")
                .append(" ((" + MapLayerTable.MapLayerColumn.FEATURETYPE + " IS NULL OR " + MapLayerTable.MapLayerColumn.FEATURETYPE + " NOT IN (?, ?, ?)) OR online)");
        return new String[] { MapLayerType.Base.name(), MapLayerType.PressureHeatMap.name(), MapLayerType.FeatureCollection.name(),
                MapLayerType.GeoprocessingService.name(), MapLayerType.WorkOrderDetail.name(),
                MapLayerType.DomainItem.name(), MapLayerType.WorkOrderForm.name()};
    }

    public static String getServiceUrl(String layerUrl)
    {
        // Needs at least one digit, unlike the instance getServiceUrl: …/Water/MapServer/12/
        // becomes …/Water/MapServer.
        return layerUrl.replaceAll("/[0-9]+/?$", "");
    }

    public static <C extends Collection<MapLayer>> C deepLoadMapLayers(final boolean tempDb, final C mapLayers)
    {

        // Loads every map service once, with no selection, into a map keyed by the service itself,
        // so each layer needs only a map lookup.
        final Map<MapService, MapService> mapServices = MapServiceTable.TABLE.query(new HashMap<MapService, MapService>(), tempDb, null, (String[]) null);

        for (final MapLayer mapLayer : mapLayers)
        {
            if (mapLayer.getMapService() != null)
            {
                // The layer's current service is used as the key, so a match depends on MapService
                // equals and hashCode treating it as equal to the loaded one.
                final MapService s = mapServices.get(mapLayer.getMapService());
                if (s != null)
                {
                    mapLayer.setMapService(s);
                }
                else
                {
                    // If no match is found, the layer keeps its existing service reference and an
                    // error is logged.
                    LogUtils.e("Map Service [" + mapLayer.getMapService().getId() + "] not found for map layer [" + mapLayer.getId()
                            + "]");
                }
            }
            else
            {
                LogUtils.e("Map Layer has no map service [" + mapLayer.getId() + "]");
            }

        }
        // Returns the same collection it was given, after updating its layers in place.
        return mapLayers;
    }

    public static void setFactory(Factory factory)
    {
        MapLayer.factory = factory;
    }

    /**
     * Shared by all callers of create; it stays null until setFactory is called.
     */
    private static Factory factory;

    public static MapLayer create()
    {
        // setFactory must have been called first; otherwise factory is null here.
        return factory.create();
    }
}
