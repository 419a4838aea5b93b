package com.welvavex.unity.map;

import com.esri.core.geometry.SpatialReference;
import com.google.common.collect.Multimap;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.util.android.concurrent.CallbackGroup;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.ws.WebServiceException;
import com.welvavex.util.arcgis.GeodatabaseTableWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provides the base class and shared logic for a map query task.  This class handles the issue of
 * properly blocking while the query runs, allowing the task to be cancelled mid query.
 *
 *
 *
 * @param <RESULT> The type of query result from the geodatabase
 * @param <FEATURE> the type of feature from the geodatabase
 * @param <QUERY> the type of the query parameters object for the geodatabase
 * @param <ONLINE_LAYER> the type of query layer (ArcGISFeatureLayer) for the ArcGISServiceFw implementation
 * @param <CREDENTIALS> The type of the credentials to use to query the online layer
 */
public abstract class BaseMapQueryAsyncTask<RESULT, FEATURE, QUERY, ONLINE_LAYER, CREDENTIALS> extends Task<MapQueryTaskResult> {
    private static final String TASK_NAME = "map query";
    /**
     * The online and offline waits each get this limit, one after the other.
     */
    private static final long FEATURE_QUERY_TIMEOUT_MS=30000;
    private final MapGeometry geometry;
    private final Multimap<MapLayer, GeodatabaseTableWrapper> geodatabaseFeatureTableMap;
    /**
     * May be null, in which case only the local geodatabase is queried.
     */
    private final Map<MapLayerSelection, ONLINE_LAYER> arcGISFeatureLayers;
    private final double currentScale;
    private final SpatialReference mapSpatialReference;
    private final boolean notifyUserAboutResults;
    private final boolean loadDetailIfSingleResult;
    /**
     * Passed through to the result unchanged. The log reports its size as -1 when null.
     */
    private final ArrayList<FeatureListItem> localFeatureListItems;
    //this moduleId is used to lookup MapLayerSelection
    private final long moduleId;

    public BaseMapQueryAsyncTask(MapGeometry geometry, Multimap<MapLayer, GeodatabaseTableWrapper> geodatabaseFeatureTableMap, double currentScale, SpatialReference mapSpatialReference, ArrayList<FeatureListItem> localFeatureListItems, boolean loadDetailIfSingleResult, long moduleId, Map<MapLayerSelection, ONLINE_LAYER> arcGISFeatureLayers, boolean notifyUserAboutResults) throws TaskCreateException {
        super(TASK_NAME, State.getInstance().getTaskIdGenerator(), State.getInstance().MAP_QUERY_RESULT_STORE);
        this.geometry = geometry;
        this.geodatabaseFeatureTableMap = geodatabaseFeatureTableMap;
        this.currentScale = currentScale;
        this.mapSpatialReference = mapSpatialReference;
        this.localFeatureListItems = localFeatureListItems;
        this.loadDetailIfSingleResult = loadDetailIfSingleResult;
        this.arcGISFeatureLayers = arcGISFeatureLayers;
        this.moduleId = moduleId;
        this.notifyUserAboutResults = notifyUserAboutResults;
    }

    /**
     * Starts an offline query for every visible layer and an online query for every online layer.
     * It then waits on both groups and merges their feature items into one map.
     */
    @Override
    protected MapQueryTaskResult runTask() {
        final long start = System.currentTimeMillis();

        final Set<EsriFeatureCallback<RESULT>> callbacks = new HashSet<EsriFeatureCallback<RESULT>>();
        for (Map.Entry<MapLayer, GeodatabaseTableWrapper> entry : geodatabaseFeatureTableMap.entries()) {

            final MapLayer mapLayer = entry.getKey();
            final GeodatabaseTableWrapper geodatabaseFeatureTable = entry.getValue();
            // without a known scale every layer is queried
            if (Double.isNaN(currentScale) || BaseMapUtils.getInstance().isVisible(geodatabaseFeatureTable, mapLayer, currentScale)) {

                    MapLayerSelection mapLayerSelection = MapLayerSelection.findByMapLayerIdAndModuleId(mapLayer.getId(), moduleId);
                    // One layer without a selection for this module ends the whole task with
                    // ERROR_PERMANENT and a configuration message. Queries already started for
                    // earlier layers are not collected.
                    if (mapLayerSelection == null) {
                        LogUtils.e("Map layer is not associated with the current application: " + moduleId + " map layer: " + mapLayer.toString());
                        //create a task result with an error that the mapLayer is not associated with the current application
                        final Date end = new Date();
                        MapQueryTaskResult error = new MapQueryTaskResult(end, WebServiceException.ErrorStatus.ERROR_PERMANENT, null, null, null, null, loadDetailIfSingleResult, notifyUserAboutResults);
                        //message that the configuration is wrong
                        error.setErrorTitle(R.string.isolate_network_fail_title);
                        error.setErrorMessage(R.string.isolate_network_fail_offline_bad_config);
                        return error;
                    }

                    String displayField = BaseMapUtils.getInstance().getDisplayFieldName(geodatabaseFeatureTable);
                    final EsriFeatureCallback<RESULT> callback = BaseMapUtils.<RESULT, FEATURE, QUERY>getInstance().queryLocalGeodatabaseTable(mapLayerSelection, createOfflineQueryParameters(geodatabaseFeatureTable, displayField, mapSpatialReference, geometry), mapSpatialReference, geodatabaseFeatureTable);
                    callbacks.add(callback);
            }
        }

        Set<EsriFeatureCallback<?>> onlineCallbacks = new HashSet<EsriFeatureCallback<?>>();
        if(arcGISFeatureLayers != null) {
            for (Map.Entry<MapLayerSelection, ONLINE_LAYER> geoLayerEntry : arcGISFeatureLayers.entrySet()) {
                onlineCallbacks.add(BaseMapUtils.getInstance().queryOnlineLayers(geoLayerEntry.getKey(), geoLayerEntry.getValue(), createOnlineQueryParameters(geometry, mapSpatialReference), mapSpatialReference));
            }
        }

        // wait for the query to complete async so we can be responsive to the user's choice to cancel
        EsriErrorStatus onlineStatus = new CallbackGroup<>(onlineCallbacks, new EsriErrorStatus(WebServiceException.ErrorStatus.SUCCESS)).waitComplete(FEATURE_QUERY_TIMEOUT_MS, this);

        // The offline wait starts only after the online wait returns.
        EsriErrorStatus offlineStatus = new CallbackGroup<>(callbacks, new EsriErrorStatus(WebServiceException.ErrorStatus.SUCCESS)).waitComplete(FEATURE_QUERY_TIMEOUT_MS, this);


        // Cancellation overrides whatever the waits returned. A cancelled task therefore never
        // reports a timeout.
        if(isCancelled()) {
            // set the status to cancelled if the task is cancelled
            onlineStatus = new EsriErrorStatus(WebServiceException.ErrorStatus.CANCELLED);
            offlineStatus = new EsriErrorStatus(WebServiceException.ErrorStatus.CANCELLED);
        }


        if(onlineStatus == null) {
            //if task is not cancelled and the status is not updated so mapping to timeout
            LogUtils.w("Timeout for online query task after "+ FEATURE_QUERY_TIMEOUT_MS/1000 +" secs");
            onlineStatus = new EsriErrorStatus(WebServiceException.ErrorStatus.TIMEOUT);
        }
        if(offlineStatus == null) {
            //if task is not cancelled and the status is not updated so mapping to timeout
            LogUtils.w("Timeout for offline query task after "+ FEATURE_QUERY_TIMEOUT_MS/1000 +" secs");
            offlineStatus = new EsriErrorStatus(WebServiceException.ErrorStatus.TIMEOUT);
        }


        //gather up our results
        final Map<String, FeatureListItem> featureListItems = new LinkedHashMap<String, FeatureListItem>();

        // Online and offline results are gathered independently, so one side can contribute items
        // while the other failed.
        if (WebServiceException.ErrorStatus.SUCCESS == onlineStatus.getStatus()) {
            for (EsriFeatureCallback<?> callback : onlineCallbacks) {
                featureListItems.putAll(BaseMapUtils.getInstance().getFeatureListItemsFromOnlineResult(callback));
            }
        }

        // Offline items are added after online ones. For the same key, the offline item replaces
        // the online value in place.
        if (WebServiceException.ErrorStatus.SUCCESS == offlineStatus.getStatus()) {
            for (EsriFeatureCallback<RESULT> callback : callbacks) {
                featureListItems.putAll(BaseMapUtils.<RESULT, FEATURE, QUERY>getInstance().getFeatureListItemsFromGeodatabaseResult(callback));
            }
        }
        final Date end = new Date();

        // The overall status is the offline one. The online status travels separately in the
        // result.
        final MapQueryTaskResult mapTaskResult = new MapQueryTaskResult(end, offlineStatus.getStatus(), offlineStatus, onlineStatus, localFeatureListItems, featureListItems, loadDetailIfSingleResult, notifyUserAboutResults);
        LogUtils.i("  ...finished " + taskName + " task " + id + " with status " + offlineStatus.getStatus() + " (took " + (end.getTime() - start) + " ms)" + " found sqlite [" + (localFeatureListItems == null ? -1 : localFeatureListItems.size()) + "] and geodatabase/online [" + featureListItems.size() + "]");
        return mapTaskResult;

    }

    /**
     * Returns the query parameters to query the geodatabase feature table
     */
    protected abstract QUERY createOfflineQueryParameters(GeodatabaseTableWrapper geodatabaseFeatureTable, String displayField, SpatialReference mapSpatialReference, MapGeometry geometry);

    /**
     * Return query parameters to query the online feature tables
     */
    protected abstract Object createOnlineQueryParameters(MapGeometry geometry, SpatialReference outSpatialReference);

}
