/*
 * Adapts the shared map utilities to the ArcGIS Runtime SDK, using its features, query results and
 * query parameters as the concrete types. It covers geometry projection and spatial relations,
 * renderer and label parsing from drawing-info JSON, building queries and reading feature ids and
 * attributes. It also creates service feature tables with their credentials, and loads Esri
 * loadables by blocking until they finish or 30 seconds pass. Queries first load their table
 * synchronously and then fill an EsriFeatureCallback when the asynchronous query completes, so
 * callers must run off the main thread and read the callback's status later. A global
 * authentication challenge handler and a weak map from tables to map layers are shared across
 * every table created here.
 */
package com.welvavex.util.arcgis;

import android.util.Log;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.arcgisservices.ArcGISFeatureLayerInfo;
import com.esri.arcgisruntime.arcgisservices.LabelDefinition;
import com.esri.arcgisruntime.arcgisservices.LevelOfDetail;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.ArcGISFeatureTable;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.data.ServiceFeatureTable;
import com.esri.arcgisruntime.data.TileCache;
import com.esri.arcgisruntime.geometry.AngularUnit;
import com.esri.arcgisruntime.geometry.AngularUnitId;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.GeodeticDistanceResult;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.LinearUnitId;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.Loadable;
import com.esri.arcgisruntime.security.AuthenticationChallenge;
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse;
import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.arcgisruntime.security.Credential;
import com.esri.arcgisruntime.security.UserCredential;
import com.esri.arcgisruntime.symbology.Renderer;
import com.esri.arcgisruntime.symbology.UniqueValueRenderer;
import com.esri.core.geometry.Point;
import com.welvavex.common.FxMapGeometry;
import com.welvavex.common.Platform;
import com.welvavex.common.model.global.Organisation;
import com.welvavex.common.model.global.OrganisationSsoConfig;
import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.BaseAgoUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.BaseDomainItemListItem;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.data.DeviceGlobalData;
import com.welvavex.unity.data.FeatureInfo;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.db.config.BasemapDefinitionData;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.unity.map.EsriErrorStatus;
import com.welvavex.unity.map.EsriFeatureCallback;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.unity.model.common.MapService;
import com.welvavex.unity.ui.login.FxAgoUtils;
import com.welvavex.unity.util.Tuple;
import com.welvavex.unity.ws.Answer;
import com.welvavex.unity.ws.TokenManager;
import com.welvavex.unity.ws.webmap.WebMapAPIService;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.codehaus.jackson.JsonNode;

/**
 * Binds the base utilities' generic result, feature and query types to FeatureQueryResult, Feature
 * and QueryParameters, so every override here works on ArcGIS Runtime objects.
 */
public class FxMapUtils extends BaseMapUtils<FeatureQueryResult, Feature, QueryParameters> {

    /**
     * These relation patterns are passed to GeometryEngine.relate: this one by contains, the next
     * by anyInteraction.
     */
    private static final String RELATION_CONTAINS = "T*****FF*";                  // = A contains B

    private static final String RELATION_ANY_INTERACTION = "T********";  // = A and B anyinteracting.

    /**
     * How long a single wait on the load latch lasts before checking again
     */
    private static final int AWAIT_TIME_MILLISECONDS = 100;

    /**
     * The total time across all waits before we time out and fail.
     */
    private static final int TOTAL_AWAIT_TIME_LIMIT_MILLISECONDS = 30000;

    /**
     * Map layer of each table that relies on the global challenge handler, keyed by the table.
     */
    private static final Map<ServiceFeatureTable, MapLayer> CHALLENGE_LAYERS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Joins the message, error domain and error code with spaces; load and loadAll use this as the
     * stored error text.
     */
    public static String errorToString(ArcGISRuntimeException exception) {
        return exception.getMessage() + "  " + exception.getErrorDomain() + " " + exception.getErrorCode();
    }

    /**
     * String.valueOf turns a null error into the text "null" rather than throwing.
     */
    public String getEsriErrorDetail(Object esriError) {
        return String.valueOf(esriError);
    }


        /**
         * Method to create and load the tile cache of a tpk / local map
         *
         * @param fileUrl The URI / file location of the local map / TPK file'
         * @return The loaded TileCache of the local map
         */
        public static TileCache getAndLoadCache(String fileUrl) {
            if (fileUrl.startsWith("file://")) {
                fileUrl = fileUrl.substring("file://".length());
            }
            // load blocks and throws on the main thread, so this method must run on a worker
            // thread; a cache that failed to load is still returned, which is why callers check
            // its tile info.
            return FxMapUtils.load(new TileCache(fileUrl));
        }

        /**
         * Loads the tile package and builds a local basemap definition from its spatial reference,
         * full extent and the scales of its first and last levels of detail, returning null when
         * the tile info or spatial reference is missing.
         */
        public BasemapDefinitionData extractLocalBasemapDefinitionFromFile(String fileUrl) {

            long start = System.currentTimeMillis();

            TileCache tileCache = FxMapUtils.getAndLoadCache(fileUrl);
            // A tile cache that failed to load has no tile info, so this check also catches load
            // failures, because load itself only logs them.
            if (tileCache == null || tileCache.getTileInfo() == null) {
                LogUtils.e("Local map '" + fileUrl +"' does not have a TileInfo. Hope so corrupted one");
                return null;
            }

            SpatialReference spatialReference = tileCache.getTileInfo().getSpatialReference();
            Envelope fullExtent = tileCache.getFullExtent();
            List<LevelOfDetail> list = tileCache.getTileInfo().getLevelsOfDetail();
            // The first level of detail in the list gives the minimum scale and the last gives the
            // maximum.
            LevelOfDetail min = list.get(0);
            LevelOfDetail max = list.get(list.size() - 1);

            double minScale = min.getScale();
            double maxScale = max.getScale();

            // This check comes after the scale lookups, but before the spatial reference is used
            // for its unit, well-known id and WKT.
            if (spatialReference == null) {
                LogUtils.e("Local map '" + fileUrl + "' does not have a spatial reference");
                return null;
            }

            String unitStr = spatialReference.getUnit().getDisplayName();
            // The spatial reference's well-known id, the display name of its unit and its WKT text
            // go into the definition together with the scale range and the four corners of the
            // full extent.
            BasemapDefinitionData result = new BasemapDefinitionData(true,
                                                                        fileUrl,
                                                                        spatialReference.getWkid(),
                                                                        unitStr,
                                                                        minScale,
                                                                        maxScale,
                                                                        fullExtent.getXMin(),
                                                                        fullExtent.getYMin(),
                                                                        fullExtent.getXMax(),
                                                                        fullExtent.getYMax(),
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        true,
                                                                        spatialReference.getWKText());
            if (LogUtils.isLoggable(Log.DEBUG)) {
                LogUtils.d(  "Extracted local map info from TPK file for " + result + " in " + (System.currentTimeMillis() - start) + " ms");
            }

            return result;
        }

        /**
         * @param layerServiceInfo ArcGISFeatureLayerInfo to check
         * @param currentScale The current scale of the map
         * @return True if the current scale lies within the layer's scale range (a limit of 0 or less means no limit), false otherwise
         */
        public static boolean isFeatureVisible(ArcGISFeatureLayerInfo layerServiceInfo, double currentScale) {
            // Scales are compared as map scale denominators: the layer is visible when
            // currentScale lies between maxScale and minScale. With minScale 50000 and maxScale
            // 1000, a scale of 10000 is visible, while 100000 fails the minScale test.
            double maxScale = layerServiceInfo.getMaxScale();
            double minScale = layerServiceInfo.getMinScale();

            // A limit of zero or below drops that side of the test, so 0 and 0 make the layer
            // visible at every scale.
            return (  (maxScale <= 0 || maxScale <= currentScale)
                   && (minScale <= 0 || minScale >= currentScale));
        }

            @Override
            public MapGeometry project(MapGeometry mapGeometry, com.esri.core.geometry.SpatialReference spatialReference) {

                // A null geometry gives null rather than an error.
                if (mapGeometry == null) {
                    return null;
                }

                // The target reference is converted from the core geometry type to the runtime
                // type before the same-reference test, so a reference that cannot be converted
                // returns null even when the geometry already uses it.
                com.esri.arcgisruntime.geometry.SpatialReference outSr = FxWktUtils.convert(spatialReference);

                // The warning carries a filled-in stack trace so the log shows which caller asked
                // for the null projection.
                if (outSr == null) {
                    LogUtils.w("Cannot project " + mapGeometry + " to null spatial reference", new Exception().fillInStackTrace());
                    return null;
                }

                // A geometry already in the target reference comes back as the same instance, not
                // as a copy.
                if (mapGeometry.hasSpatialReference(spatialReference)) {
                    return mapGeometry;
                }

                // The cast means only FxMapGeometry instances can be projected here.
                Geometry inGeometry = ((FxMapGeometry)mapGeometry).getNativeGeometry();

                // An empty geometry returns null after an error log, so callers such as contains
                // treat it as a failed conversion.
                if (inGeometry.isEmpty()) {
                    LogUtils.e("Geometry is empty, can't project.");
                    return null;
                }

                // The projected geometry is wrapped in a new FxMapGeometry; the input object is
                // left unchanged.
                Geometry outGeometry = GeometryEngine.project(inGeometry, outSr);

                return new FxMapGeometry(outGeometry);
            }

    /**
     * Parses the renderer from the drawing info, or from the fallback JSON when there is none, and
     * returns the fields it draws by; a missing renderer gives an empty set.
     */
    public Set<String> getRendererFieldNames(String drawingInfoJson, String fallbackJson) {
        Renderer renderer = getRendererFromJson(drawingInfoJson, fallbackJson);
        return FxMapUtils.getRendererFieldNames(renderer);
    }

    /**
     * Only unique value renderers contribute field names; any other renderer type, or null, gives
     * an empty set.
     */
    public static Set<String>  getRendererFieldNames (Renderer renderer) {
        Set<String> result = new HashSet<>();

        if (renderer != null) {
            if (renderer instanceof  UniqueValueRenderer) {
                UniqueValueRenderer uniqueValueRenderer = (UniqueValueRenderer) renderer;
                List<String> fieldNames = uniqueValueRenderer.getFieldNames();
                // At most the first three field names are read, and blank ones are skipped; for
                // fields ["TYPE", "", "STATUS", "OWNER"] the result is {TYPE, STATUS}.
                for (int i = 0; i < fieldNames.size() && i < 3; i++) {
                    String field = uniqueValueRenderer.getFieldNames().get(i);
                    if (!TextUtils.isEmpty(field)) {
                        result.add(field);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Prefers the "renderer" member of the drawing-info JSON and otherwise treats the fallback
     * string as the whole renderer JSON; returns null only when neither yields a node.
     */
    public static Renderer getRendererFromJson(String drawingInfoJson, String fallbackRenderer) {
        JsonNode rendererNode = null;
        // A null drawing-info string skips straight to the fallback.
        if (drawingInfoJson != null) {
            JsonNode jsonNode = JsonUtils.toCodehausJsonNode(drawingInfoJson);
            rendererNode = jsonNode.get("renderer");
        }

        // Both a missing "renderer" member and a null drawing-info string reach this branch.
        if (rendererNode == null) {
            rendererNode = JsonUtils.toCodehausJsonNode(fallbackRenderer);

            if (rendererNode == null) {
                LogUtils.w("No renderer defined for feature layer");
                return null;
            }
        }

        // The node is turned back into a string because Renderer.fromJson takes JSON text.
        return Renderer.fromJson(rendererNode.toString());
    }

    /**
     * Builds LabelDefinitions from the "labelingInfo" array of the drawing-info JSON; entries that
     * parse to null are skipped.
     */
    public static ArrayList getLabelingInfoFromJson(String drawingInfoJson) {
        JsonNode labelingInfo = null;
        if (drawingInfoJson != null) {
            JsonNode jsonNode = JsonUtils.toCodehausJsonNode(drawingInfoJson);
            labelingInfo = jsonNode.get("labelingInfo");
        }


        ArrayList labelDefinitionList = new ArrayList<LabelDefinition>();

        // A present array gives a list, which is empty when no entry parses; a missing or
        // non-array member gives null. Callers must therefore handle null and an empty list as
        // separate cases.
        if (labelingInfo != null && labelingInfo.isArray()) {
            for (JsonNode node : labelingInfo) {
                LabelDefinition labelDefinition = LabelDefinition.fromJson(node.toString());
                if (labelDefinition != null)
                    labelDefinitionList.add(labelDefinition);
            }

            return labelDefinitionList;
        }else {
            return null;
        }
    }






            /**
             * Tests whether two geometries touch in any way, after moving the second into the
             * first one's spatial reference; a failed projection counts as no interaction.
             */
            @Override
            public boolean anyInteraction(MapGeometry img1, MapGeometry img2) {

                FxMapGeometry mg1 = (FxMapGeometry)img1;
                FxMapGeometry mg2 = (FxMapGeometry)img2;

                SpatialReference spatialReference = mg1.getNativeSpatialReference();

                // Both arguments are cast to FxMapGeometry, and the relation is computed in the
                // first geometry's spatial reference.
                Geometry projectedGeometry = GeometryEngine.project(mg2.getNativeGeometry(), spatialReference);

                if (projectedGeometry == null) {
                    LogUtils.e("Cannot check any interaction - unable to convert geometry");
                    return false;
                }

                return GeometryEngine.relate(mg1.getNativeGeometry(), projectedGeometry, RELATION_ANY_INTERACTION);
            }

            @Override
            public <K extends BaseDomainItemListItem> Comparator<K> getFeatureListItemProximityComparator(BasePositionMetaData positionMetaData) {
                return new FxDistanceComparator<K>(positionMetaData);
            }

    /**
     * Distance comparator which compares the distance from device position to an item in a list
     *
     * @param <K>
     */
    private static class FxDistanceComparator<K extends BaseDomainItemListItem> extends BaseMapUtils.DistanceComparator<K> {

        /**
         * The device position as a runtime point; its spatial reference is also the one that item
         * geometries are projected into before distances are measured.
         */
        private final com.esri.arcgisruntime.geometry.Point agsPoint;
        private final LinearUnit unit;
        private final AngularUnit angularUnit;

        /**
         * Distances are measured in metres, with azimuths in degrees, along geodesic curves.
         */
        public FxDistanceComparator(BasePositionMetaData positionMetaData) {
            agsPoint = (com.esri.arcgisruntime.geometry.Point)new FxMapGeometry(positionMetaData).getNativeGeometry();
            unit = new LinearUnit(LinearUnitId.METERS);
            angularUnit = new AngularUnit(AngularUnitId.DEGREES);
        }

        @Override
        protected double getDistance(K featureListItem) {

            // The item's geometry must be an FxMapGeometry, since the cast is unchecked.
            FxMapGeometry mapGeometry = (FxMapGeometry)featureListItem.getGeometry();

            // An item with no geometry gets the largest possible distance, so it ranks as farthest
            // from the device.
            if (mapGeometry == null) {
                return Double.MAX_VALUE;
            }

            // The item is projected into the device point's reference first, so the measured point
            // and the device point share a reference.
            Geometry convertedGeometry = GeometryEngine.project(mapGeometry.getNativeGeometry(), agsPoint.getSpatialReference());

            // Lines and polygons are reduced to their centre point, so distance is measured to
            // that centre, not to the nearest edge.
            GeodeticDistanceResult result = GeometryEngine.distanceGeodetic(agsPoint,
                                                                            FxMapGeometry.getNativeCentre(convertedGeometry),
                                                                            unit,
                                                                            angularUnit,
                                                                            GeodeticCurveType.GEODESIC);
            return result.getDistance();
        }
    }

    /**
     * The second geometry is projected into the first one's reference through project, which
     * returns null for a null input, a target reference that cannot be converted or an empty
     * geometry; each of these counts as not contained.
     */
    @Override
    public boolean contains(MapGeometry mapGeometry1, MapGeometry mapGeometry2) {

        FxMapGeometry projectedGeometry = (FxMapGeometry) project(mapGeometry2, mapGeometry1.getSpatialReference());

        if (projectedGeometry == null) {
            LogUtils.e("Cannot check containership - unable to convert geometry");
            return false;
        }

        return GeometryEngine.relate(((FxMapGeometry) mapGeometry1).getNativeGeometry(),
                                                            projectedGeometry.getNativeGeometry(),
                                                            RELATION_CONTAINS);
    }

    /**
     * Counts by walking the query result's iterator, one step per feature.
     */
    @Override
    protected long getCount(FeatureQueryResult result) {
        long count = 0;
        for (Feature feature : result) {
            count++;
        }
        return count;
    }

    protected String getDisplayFieldName(EsriFeatureCallback<FeatureQueryResult> result) {

        // No way is known to get the display field name from the callback here, so use the feature info's display name.
        LogUtils.i("Not sure how to get display field name on JavaFX");

        return result.getFeatureInfo().getDisplayName();
    }

    /**
     * The wrapped table must be an ArcGISFeatureTable with loaded layer info for this call to
     * succeed.
     */
    protected String getDisplayFieldName(GeodatabaseTableWrapper geodatabaseFeatureTableWrapped) {
        return (((ArcGISFeatureTable)geodatabaseFeatureTableWrapped.getGeodatabaseTable()).getLayerInfo()).getDisplayFieldName();
    }

    /**
     * The feature's geometry is wrapped as it is; the spatial reference argument is not used, so
     * no projection happens here.
     */
    @Override
    public MapGeometry getGeometry(Feature feature, com.esri.core.geometry.SpatialReference spatialReference) {

        if (feature.getGeometry() == null) {
            return null;
        }

        return new FxMapGeometry(feature.getGeometry());
    }

    @Override
    protected Iterator getResults(FeatureQueryResult result) {
        return result.iterator();
    }

    protected boolean isSupportedType(Object obj) {
        return obj instanceof Feature;
    }

    /**
     * Reads the object id from the attribute named by the table's object-id field; features from
     * other table types log a warning and return Integer.MIN_VALUE.
     */
    @Override
    public long getId(Feature obj) {
        FeatureTable featureTable = obj.getFeatureTable();

        if (featureTable instanceof ArcGISFeatureTable) {
            ArcGISFeatureTable arcgisFeatureTable = (ArcGISFeatureTable)featureTable;
            // The attribute value is cast to long, so the object id must be stored as a Long.
            return (long) obj.getAttributes().get(arcgisFeatureTable.getObjectIdField());
        } else {
            LogUtils.w("IosMapFeatureDetailAsyncTask: Unable to get objectid for feature: " + obj);
            return Integer.MIN_VALUE;
        }
    }

    @Override
    public Map<String, Object> getAttributes(Feature obj) {
        return obj.getAttributes();
    }

    /**
     * Returns null for a feature without geometry; otherwise the runtime reference is converted to
     * the core geometry type.
     */
    @Override
    public com.esri.core.geometry.SpatialReference getSpatialReference(Feature obj) {

        if (obj.getGeometry() == null) {
            return null;
        }
        return FxWktUtils.convert(obj.getGeometry().getSpatialReference());
    }

    /**
     * A NaN scale skips the check and treats the layer as visible; any other value goes through
     * the scale-range test in isFeatureVisible.
     */
    protected boolean isVisibleInFeatureLayer(GeodatabaseTableWrapper table, double scale) {
        ArcGISFeatureLayerInfo layerServiceInfo = ((GeodatabaseFeatureTable)table.getGeodatabaseTable()).getLayerInfo();
        return Double.isNaN(scale) || FxMapUtils.isFeatureVisible(layerServiceInfo, scale);
    }

    /**
     * Local geodatabase tables go through the same queryTable path as online tables.
     */
    @Override
    protected EsriFeatureCallback<FeatureQueryResult> queryLocalGeodatabaseTable(MapLayerSelection mapLayerSelection,
                                                                                 QueryParameters queryParameters,
                                                                                 com.esri.core.geometry.SpatialReference mapSpatialReference,
                                                                                 GeodatabaseTableWrapper geodatabaseFeatureTableWrapped) {

        return queryTable(mapLayerSelection, queryParameters, mapSpatialReference, (GeodatabaseFeatureTable)geodatabaseFeatureTableWrapped.getGeodatabaseTable());
    }

    /**
     * Accepts either a feature table or a feature layer, whose own table is then used; any other
     * object logs an error and returns null.
     */
    protected EsriFeatureCallback queryOnlineLayers(MapLayerSelection mapLayerSelection, Object layerObj, Object query, com.esri.core.geometry.SpatialReference mapSpatialReference) {

        FeatureTable table = null;

        if (layerObj instanceof ArcGISFeatureTable) {
            table = (ArcGISFeatureTable)layerObj;
        } else if (layerObj instanceof FeatureLayer) {
            table = ((FeatureLayer)layerObj).getFeatureTable();
        }

        if (table != null) {
            return queryTable(mapLayerSelection, (QueryParameters)query, mapSpatialReference, table);
        } else {
            LogUtils.e("Don't know how to query online layer of type: " + layerObj);
            return null;
        }
    }

    /**
     * getServiceFeatureTable loads the table and throws LoadingException when the network is down,
     * so this overload can throw before any query starts.
     */
    public EsriFeatureCallback queryOnlineLayers(MapLayerSelection mapLayerSelection, Object query, com.esri.core.geometry.SpatialReference mapSpatialReference) {
        ServiceFeatureTable serviceFeatureTable = FxMapUtils.getServiceFeatureTable(mapLayerSelection.getMapLayer());
        return queryOnlineLayers(mapLayerSelection, serviceFeatureTable, query, mapSpatialReference);
    }

    @Override
    protected QueryParameters createQueryParameters(String fieldName, String searchString, com.esri.core.geometry.SpatialReference spRef) {
        // Single quotes inside the search text are doubled, so the search text O'Brien becomes the
        // clause NAME = 'O''Brien'. The field name is inserted as given.
        QueryParameters query = new QueryParameters();

        // Query where fieldName = 'searchString'
        query.setWhereClause(fieldName + " = '" +searchString.replaceAll("'","''") + "'");
        // Without a reference, results keep the table's own spatial reference.
        if (spRef != null) {
            query.setOutSpatialReference(FxWktUtils.convert(spRef));
        }

        return query;
    }

    @Override
    protected QueryParameters createQueryParameters(List<String> featureIds, com.esri.core.geometry.SpatialReference spatialReference) {
        // Every id must parse as a long, or Long.parseLong throws NumberFormatException; the
        // spatial reference argument is not used.
        List<Long> ids = featureIds.stream().map(s->Long.parseLong(s)).collect(Collectors.toList());

        QueryParameters query = new QueryParameters();
        // The object-id list on new parameters is filled in place through its getter, cleared
        // first so only the given ids remain.
        query.getObjectIds().clear();
        query.getObjectIds().addAll(ids);

        return query;
    }

    /**
     * Method to create (without loading) a ServiceFeatureTable with fixed credentials
     *
     * @param mapLayer      The Map Layer associated with a file/service, or the feature layer
     * @return ServiceFeatureTable for querying an actual feature layer
     */
    public static ServiceFeatureTable getServiceFeatureTable_Simple(MapLayer mapLayer) {

        ServiceFeatureTable featureTable;

        featureTable = new ServiceFeatureTable(mapLayer.getLayerUrl());

        // Authenticate with the service
        UserCredential credential = new UserCredential("username", "password");
        featureTable.setCredential(credential);

        return featureTable;
    }


    /**
     * Method to create a (load) ServiceFeatureTable, setting up the credentials and return it
     *
     * @param mapLayer  The Map Layer associated with a file/service
     * @return ServiceFeatureTable for querying an actual feature layer
     */
    public static ServiceFeatureTable getServiceFeatureTable(MapLayer mapLayer) {
        ServiceFeatureTable featureTable;

        // ON_INTERACTION_NO_CACHE makes the table request features from the service for each query
        // instead of keeping a local cache.
        featureTable = new ServiceFeatureTable(mapLayer.getLayerUrl());
        featureTable.setFeatureRequestMode(ServiceFeatureTable.FeatureRequestMode.ON_INTERACTION_NO_CACHE);

        // The network is checked after the table is created but before any credential setup or
        // load; LoadingException carries a localized title as its message and body as its display
        // message.
        if (!BaseNetworkUtils.getInstance().isNetworkOk()) {
            throw new LoadingException(Platform.getInstance().getString(R.string.er_no_network_title),
                    Platform.getInstance().getString(R.string.er_no_network));
        }


        // Layers that are not from a web map and whose service has no identity provider use the
        // challenge handler; all others get the OAuth credential directly.
        if ( mapLayer.getWebMapLayerId() == null && !mapLayer.getMapService().isIdpEnabled()) {
            RequestConfiguration requestConfiguration = new RequestConfiguration();
            requestConfiguration.setIssueAuthenticationChallenge(true);

            // The global parameter holds a regular expression; when it is set and the service's
            // REST URL matches it, requests from this table send a form-encoded Content-Type
            // header.
            String koopUrlRegex = State.getGlobalParameter("KOOP_MAP_SERVICE_URL_REGEX");

            if (koopUrlRegex != null && mapLayer.getMapService().getRestUrl().matches(koopUrlRegex)) {
                LogUtils.i("Overriding Content-Type for koop map service: " + mapLayer.getMapService().getRestUrl());
                requestConfiguration.getHeaders().put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            }

            featureTable.setRequestConfiguration(requestConfiguration);
            // The challenge handler is a single global setting of AuthenticationManager, so
            // installing it here replaces any handler set before, for every later challenge. Each
            // table is recorded with its map layer, so credentials are built from the challenged
            // table's layer; other resources fall back to the most recently created table. Only
            // user-credential and OAuth challenges get credentials; every other challenge type is
            // cancelled.
            CHALLENGE_LAYERS.put(featureTable, mapLayer);
            // The handler lambda captures this call's table and layer, which serve as the fallback
            // when the challenged resource has no entry in CHALLENGE_LAYERS.
            AuthenticationManager.setAuthenticationChallengeHandler(authenticationChallenge -> {
                if (authenticationChallenge.getType() != AuthenticationChallenge.Type.USER_CREDENTIAL_CHALLENGE
                        && authenticationChallenge.getType() != AuthenticationChallenge.Type.OAUTH_CREDENTIAL_CHALLENGE) {
                    LogUtils.e("" + "AuthenticationManager is NOT of type: AuthenticationChallenge.Type.USER_CREDENTIAL_CHALLENGE || OAUTH_CREDENTIAL_CHALLENGE");
                    return new AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CANCEL, null);
                }
                //Get refreshed credentails
                MapLayer challengedLayer = CHALLENGE_LAYERS.get(authenticationChallenge.getRemoteResource());
                // Map keys are only ServiceFeatureTables, so a non-null lookup makes the cast of
                // the remote resource hold.
                UserCredential refreshedCredentials = challengedLayer != null
                        ? makeUserCredentials((ServiceFeatureTable) authenticationChallenge.getRemoteResource(), challengedLayer)
                        : makeUserCredentials(featureTable, mapLayer);
                return new AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL,
                        refreshedCredentials);
            });
            // Both branches load synchronously, so this method must not run on the main thread,
            // and a failed load still returns the table.
            return load(featureTable);
        } else {
            // Layers from a web map or with an identity provider skip the challenge handler and
            // use the OAuth credential from FxAgoUtils.
            Credential oAuthCredential = FxAgoUtils.Companion.getOAuthCredential();
            featureTable.setCredential(oAuthCredential);
            return load(featureTable);
        }

    }

    /**
     * Starts from the credentials of the layer's map service and, for tables whose URI starts with
     * the data server URL, replaces them with a token credential.
     */
    private static UserCredential makeUserCredentials(ServiceFeatureTable featureTable, MapLayer mapLayer) {
        //Create user credentials
        UserCredential userCredentials = FxMapUtils.getEsriCredentials(mapLayer.getMapService());
        // Use the API token for tables on the data server.
        if (featureTable.getUri() != null && featureTable.getUri().startsWith(State.getInstance().getDataServerUrl())) {
            try {
                String token = TokenManager.getInstance().getToken(State.getInstance().getCredentials());
                userCredentials = UserCredential.createFromToken(token, "https://dataserver.example");
            } catch (WebServiceException e) {
                // If the token request fails, the service credentials from getEsriCredentials are
                // returned instead, and these may be null.
                LogUtils.e("Error while getting the token", e);
            }
        }
        return userCredentials;
    }


    /**
     * Get a simple name for the object for logging purposes
     *
     * @param l Loadable object
     * @return short name describing the object
     */
    private static String getLogName(Loadable l) {

        // The checks go from the most specific name to the most general; any other loadable is
        // named by its class's simple name.
        if (l instanceof FeatureLayer) {
            return ((FeatureLayer)l).getName();
        }
        if (l instanceof GeodatabaseFeatureTable) {
            return ((GeodatabaseFeatureTable)l).getTableName();
        }
        if (l instanceof TileCache) {
            return ((TileCache)l).getPath();
        }
        if (l instanceof ServiceFeatureTable) {
            return ((ServiceFeatureTable)l).getUri();
        }
        return l.getClass().getSimpleName();
    }

    /**
     * Parallel load all the Loadable object provided.
     *
     * @param loadables A collection of Loadable items to run loadAsync() on
     *
     * @param <T>   The Esri Loadable object type of the collection
     */
    public static <T extends Loadable> void loadAll(Collection<T> loadables) {

        // The callbacks run on other threads, so the counters are atomic; failCount also decides
        // which failure is stored as the first error.
        AtomicInteger successCount = new AtomicInteger();
        AtomicInteger failCount = new AtomicInteger();
        Tuple<String, Exception, Void> firstError = new Tuple<>();

        int total = loadables.size();
        // An empty collection returns at once, since a latch of zero would need no waiting and no
        // loads would start.
        if (total == 0) {
            return;
        }
        CountDownLatch latch = new CountDownLatch(loadables.size());
        LogUtils.i("  loadAll Loading: " + total)  ;

        for (T loadable : loadables) {
            // The listener is added before loadAsync so a fast load cannot finish before it is
            // registered.
            loadable.addDoneLoadingListener(() -> {
                try {
                    LogUtils.i("     loadAll doneLoadingListener: " + getLogName(loadable) + " status: " + loadable.getLoadStatus() + " error: " + loadable.getLoadError());
                    if (loadable.getLoadError() != null) {
                        // Only the listener that raises failCount to 1 stores its error, so a
                        // later failure cannot overwrite the first.
                        if (failCount.incrementAndGet() == 1) {     // Only store first error
                            firstError.a = errorToString(loadable.getLoadError());
                            firstError.b = loadable.getLoadError();
                        }
                    } else {
                        successCount.incrementAndGet();
                    }
                } finally {
                    // Counting down in finally lets the latch reach zero even if logging or error
                    // formatting throws.
                    latch.countDown();
                }
            });
            loadable.loadAsync();
        }

        try {
            boolean loadingReturned = false;

            // 30000 / 100 gives 300 waits of 100 ms each, checking the load statuses between them.
            int loopCount = TOTAL_AWAIT_TIME_LIMIT_MILLISECONDS / AWAIT_TIME_MILLISECONDS;
            for (int i = 0; i < loopCount; i++) {
                if (latch.await(AWAIT_TIME_MILLISECONDS, TimeUnit.MILLISECONDS)) {
                    loadingReturned = true;
                    break;
                }

                // Check if all items finished loading - eg some URL's are dead
                boolean stillLoading = false;

                // When every loadable reports LOADED or FAILED_TO_LOAD, waiting stops even if some
                // done-listeners have not run yet.
                for (T loadable : loadables) {
                    if (loadable.getLoadStatus() != LoadStatus.LOADED && loadable.getLoadStatus() != LoadStatus.FAILED_TO_LOAD) {
                        stillLoading = true;
                        break;
                    }
                }

                if (!stillLoading) {
                    loadingReturned = true;
                    // When listeners have not recorded an error yet, the first loadable in the
                    // collection with a load error is taken instead.
                    if (firstError.a == null) {
                        for (T loadable : loadables) {
                            if (loadable.getLoadError() != null) {
                                firstError.a = errorToString(loadable.getLoadError());
                                firstError.b = loadable.getLoadError();
                                break;
                            }
                        }
                    }
                    break;
                }
            }

            // A timeout is only logged, with each loadable's status; loadables still loading do
            // not cause an exception.
            if (!loadingReturned) {

                LogUtils.e("  loadAll: Failed to load all within " + TOTAL_AWAIT_TIME_LIMIT_MILLISECONDS + " milliseconds timeout!");

                for (T loadable : loadables) {
                    LogUtils.e("     loadAll failed to load: " + getLogName(loadable) + " status: " +  loadable.getLoadStatus());
                }
            }
        } catch (InterruptedException e) {
            LogUtils.e("  loadAll Loadable exception waiting for lock: " + e.getMessage(), e);
        }

        LogUtils.i("  loadAll Complete: Success: " + successCount.get() + " fail: " + failCount.get());

        if (firstError.a != null) {
            // Loading ends with an exception only when an error was recorded, and the same error
            // text is used as both the message and the display message.
            throw new LoadingException(firstError.a, firstError.a);
        }
    }

    /**
     * Carries a technical message and a separate text meant for display to the user.
     */
    public static class LoadingException extends RuntimeException {

        private String displayMessage;

        public LoadingException(String message, String displayMessage) {
            super(message);
            this.displayMessage = displayMessage;
        }

        public String getDisplayMessage() {
            return displayMessage;
        }
    }

    /**
     * Load an ArcGis loadable listed
     *
     * @param loadable  Loadable ArcGis object
     * @param <T>       Type of Arcgis Object passed in and returned
     * @return          Arcgis object passed in
     */
    public static <T extends Loadable> T load(T loadable) {

        // Loading blocks for up to 30 seconds, so a call from the main thread is refused with an
        // exception instead.
        if (Platform.getInstance().isMainThread())
        {
            throw new RuntimeException("Attempt to load from main thread");
        }

        CountDownLatch latch = new CountDownLatch(1);

        LogUtils.d("Begin loadable.getLoadStatus() " + loadable.getLoadStatus());

        // No point wasting time if its already done . . .
        if (loadable.getLoadStatus() != LoadStatus.LOADED) {

            // The done-listener stores the formatted error, its message and the exception in this
            // tuple; only the formatted error is read afterwards.
            Tuple<String, String, Exception> result = new Tuple<>(null, null, null);

            LogUtils.d("  Loading...");

            // The listener is registered before loadAsync so it cannot miss a load that finishes
            // right away.
            loadable.addDoneLoadingListener(() -> {

                    try {
                        LogUtils.i("  Loading callback.");
                            if (loadable.getLoadError() != null) {
                            result.a = errorToString(loadable.getLoadError());
                            result.b = loadable.getLoadError().getMessage();
                            result.c = loadable.getLoadError();
                        }
                        LogUtils.i("  Loading callback counting down latch.");
                    } finally {
                        latch.countDown();
                    }
            });

            loadable.loadAsync();

            try {
                LogUtils.i("   loadable.getLoadStatus() " + loadable.getLoadStatus());
                // Wait up to 30 seconds in total, polling the load status between waits
                boolean loadingReturned = false;

                int loopCount = TOTAL_AWAIT_TIME_LIMIT_MILLISECONDS / AWAIT_TIME_MILLISECONDS;
                // Each pass checks the status before waiting, so a loadable that has already
                // failed returns without a 100 ms wait; the longest total wait is 300 passes of
                // 100 ms.
                for (int i = 0; i < loopCount; i++) {

                    // Check if loadable item finished loading - eg some URL's are dead
                    if (loadable.getLoadStatus() == LoadStatus.LOADED || loadable.getLoadStatus() == LoadStatus.FAILED_TO_LOAD) {
                        loadingReturned = true;
                        break;
                    }

                    if (latch.await(AWAIT_TIME_MILLISECONDS, TimeUnit.MILLISECONDS)) {
                        loadingReturned = true;
                        break;
                    }
                }

                // A timeout is only logged, and the loadable is still returned in whatever state
                // it reached.
                if (!loadingReturned) {
                    LogUtils.e("  Failed to load within " + TOTAL_AWAIT_TIME_LIMIT_MILLISECONDS + " milliseconds timeout! Load status: " + loadable.getLoadStatus());
                }
                LogUtils.i("  Finished waiting...");

            } catch (InterruptedException e) {
                LogUtils.e("Loadable exception waiting for lock: " + e.getMessage(), e);
            }

            // A failure is logged with its cause but never thrown; unlike loadAll, callers must
            // check getLoadStatus or getLoadError on the returned object.
            if ((result.a != null) || (loadable.getLoadStatus() == LoadStatus.FAILED_TO_LOAD)) {
                LogUtils.e("Failed to Load - " + loadable.getLoadError().getCause());
            }
        }
        return loadable;
    }

    /**
     * Create an esri credential from a MapService definition.
     *
     * If the service is on the data server, a token for the unity credentials is requested.
     *
     * Otherwise username/passwords are used if there are any, or for a secured IdP service
     * an ArcGIS Online token is fetched.
     *
     * If none of these apply, then null is returned
     *
     * @param mapService        The MapService to find credientials about
     * @return                  The esri (ArcGis) credentials for this map service
     */
    public static com.esri.arcgisruntime.security.UserCredential getEsriCredentials(MapService mapService) {
        // The branches are tried in order: data server URL, then stored workspace credentials,
        // then a secured identity-provider service. A failed data server token request falls
        // through to return null rather than trying the other branches.
        if(mapService.getRestUrl() != null && mapService.getRestUrl().startsWith(State.getInstance().getDataServerUrl())) {
            try {
                String token = TokenManager.getInstance().getToken(State.getInstance().getCredentials());
                return com.esri.arcgisruntime.security.UserCredential.createFromToken(token, "https://dataserver.example");
            } catch (WebServiceException e) {
                LogUtils.e("Error while getting the token", e);
            }
        }else if (mapService.getAuthCredentials() != null) {
            // Workspace passwords.
            Credentials credentials = mapService.getAuthCredentials().getCredentials();
            return new com.esri.arcgisruntime.security.UserCredential(credentials.getUsername(), credentials.getPassword());
        } else if(mapService.isIdpEnabled() && mapService.isSecured()) {
            // The service URL is given the ArcGIS Online access token as an extra token parameter,
            // and the web map service trades it for a service token.
            String serverURL = mapService.getRestUrl() + "&token=" +   BaseAgoUtils.instance.getArcGISOnlineAccessToken();
            Answer<String> authToken = new WebMapAPIService().fetchAuthToken("https://arcgis.com/", serverURL);
            if (authToken.isSuccess()) {
                String token = authToken.getValue();
                return UserCredential.createFromToken(token, "arcgis.com");
            }
        }
        // Services that fit no branch, and failed token fetches, get null, so callers must handle
        // a missing credential.
        return null;
    }

    /**
     * A generic method to query ANY type of layer supported by esri.
     *
     * @param mapLayerSelection Defines the query
     * @param queryParameters   What to query
     * @param spatialReference  The spatial reference to use in results
     * @param featureTable      The table to query
     * @return  A callback which will subsequently be called back with the results of the query
     */
    private EsriFeatureCallback<FeatureQueryResult> queryTable(MapLayerSelection mapLayerSelection,
                                                               QueryParameters queryParameters,
                                                               com.esri.core.geometry.SpatialReference spatialReference,
                                                               FeatureTable featureTable) {

        // Loads the table synchronously before reading its layer info, so this method blocks and
        // must run off the main thread.
        load(featureTable);

        String description, displayField;

        // ArcGIS tables take their description and display field from the layer info; when the
        // layer info is missing, fixed placeholder texts are used instead.
        if (featureTable instanceof  ArcGISFeatureTable) {
            ArcGISFeatureTable agsServiceFeatureTable = (ArcGISFeatureTable)featureTable;
            ArcGISFeatureLayerInfo layerInfo = agsServiceFeatureTable.getLayerInfo();

            if (layerInfo != null) {
                description = layerInfo.getServiceLayerName();
                displayField = layerInfo.getDisplayFieldName();
            } else {
                description = "Error no ServiceLayerName";
                displayField = "displayFieldUnknown";
            }
        } else {
            LogUtils.e("Unable to get description, displayField from table: " + featureTable);
            // Other tables deep-load the selection first so its map layer's name and identity
            // column are filled in for use as the description and display field.
            MapLayerSelection.deepLoadMapLayerSelections(false, Collections.singletonList(mapLayerSelection));

            description = mapLayerSelection.getMapLayer().getLayerName();
            displayField = mapLayerSelection.getMapLayer().getIdentityColumn();
        }

        // The table's geometry type is converted to the core geometry type stored in the
        // FeatureInfo.
        com.esri.core.geometry.Geometry.Type geometryType = FxWktUtils.convertGeometryType(featureTable.getGeometryType());
        FeatureInfo featureInfo = new FeatureInfo(mapLayerSelection, false, description, displayField, geometryType, null, false, new HashSet<>(), null);

        // The callback is returned at once and filled in later by queryCallback when the query
        // completes.
        EsriFeatureCallback<FeatureQueryResult> callback = new EsriFeatureCallback<>("", featureInfo.getMapLayer(), featureInfo, spatialReference);
        LogUtils.d("Querying local geodatabase table: " + description);

        ListenableFuture<FeatureQueryResult> queryResult;

        if (featureTable instanceof ServiceFeatureTable) {
            ServiceFeatureTable serviceFeatureTable = ((ServiceFeatureTable)featureTable);
            // LOAD_ALL makes service tables return every field of each feature, not just a minimal
            // set.
            queryResult = serviceFeatureTable.queryFeaturesAsync(queryParameters, ServiceFeatureTable.QueryFeatureFields.LOAD_ALL);
        } else {
            queryResult = featureTable.queryFeaturesAsync(queryParameters);
        }

        // Any exception from get, including a failed query, is logged and sent to queryCallback as
        // a null result, which marks the callback as a failure.
        queryResult.addDoneListener(() -> {
            try {
                FeatureQueryResult result = queryResult.get();
                queryCallback(callback, result);
            } catch (Exception e) {
                LogUtils.e("ArcGis RunQuery Exception - " + e.getMessage() + "\n Cause - " + e.getCause());
                queryCallback(callback, null);
            }
        });

        return callback;
    }


    /**
     * Set the result and error status in the callback
     *
     * @param callback  The callback
     * @param result    The result to set into the callback
     */
    private static void queryCallback(EsriFeatureCallback<FeatureQueryResult> callback, FeatureQueryResult result) {

        // On success the result is stored and the status set to SUCCESS; a null result sets only a
        // FAILURE status and leaves no result in the callback.
        if (result != null) {
            LogUtils.d("IosMapFeatureDetailAsyncTask.queryReturned");
            callback.setFeatureResult(result);
            callback.setEsriErrorStatus(new EsriErrorStatus(WebServiceException.ErrorStatus.SUCCESS));
        } else {
            LogUtils.w("Error running query on geodatabase: " + callback.getFeatureInfo());
            callback.setEsriErrorStatus(new EsriErrorStatus(WebServiceException.ErrorStatus.FAILURE));
        }
    }

    /**
     * The centre point keeps the spatial reference of the source geometry.
     */
    public static FxMapGeometry getCenter(MapGeometry mapGeometry) {
        Point p = mapGeometry.getCentre();
        return new FxMapGeometry(p, mapGeometry.getSpatialReference());
    }


    /**
     * Builds a token credential for web map tiled layers from the organisation's selected SSO
     * configuration, exchanging the ArcGIS Online access token at that configuration's base URL.
     */
    public static UserCredential fetchAuthTokenForWebMapLayers(String tiledServiceUrl){
        Organisation organisation  = DeviceGlobalData.INSTANCE.getOrganisation();
        // The SSO provider name saved at login picks the organisation's SSO configuration; a
        // missing preference is passed on as null.
        String providerName = PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_sso_provider_name.name(),null);
        OrganisationSsoConfig selectedOrganisationSsoConfig = ConfigData.getSelectedOrganisationSsoConfig(providerName,organisation);
        String accesstoken = BaseAgoUtils.getInstance().getArcGISOnlineAccessToken();
        String serverURL = tiledServiceUrl + "&token=" + accesstoken;
        // The tiled service URL is given the access token as a token parameter before it is sent
        // to the configuration's base URL.
        Answer<String> newAuthToken = new WebMapAPIService().fetchAuthToken(selectedOrganisationSsoConfig.getBaseUrl(), serverURL);
        // Only the returned value is checked, not the success flag; a null token gives a null
        // credential.
        if (newAuthToken.getValue() != null)
            return UserCredential.createFromToken(newAuthToken.getValue(), selectedOrganisationSsoConfig.getBaseUrl());
        return null;
    }


}
