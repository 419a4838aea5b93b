/*
 * Runs one feature detail query over a set of map layer selections and gathers the matches into a
 * MapFeatureTaskResult. Layers that are not online are queried against local geodatabase tables,
 * and online layers are queried remotely. The task then waits for every callback together and
 * reads their results only when the combined status is SUCCESS; otherwise the feature list stays
 * empty. Subclasses decide what is queried: runTask calls getMapLayerSelections once, then for
 * each selection either getGeodatabaseTableWrapper and createOfflineQueryParameters, or
 * createOnlineQueryParameters.
 */
package com.welvavex.unity.map;

import android.util.Log;
import com.esri.core.geometry.SpatialReference;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.data.FeatureInfo;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.util.android.concurrent.CallbackGroup;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.ws.WebServiceException;
import com.welvavex.util.arcgis.GeodatabaseTableWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Task which queries map layers and gets details of the matching features.
 */
public abstract class CommonFeatureDetailAsyncTask<RESULT, FEATURE, QUERY> extends Task<MapFeatureTaskResult> {

  /**
   * Upper bound on the combined wait for all query callbacks: 30 * 1000 = 30000 ms. The long casts
   * make the multiplication happen in long arithmetic.
   */
  protected static final long FEATURE_QUERY_TIMEOUT_MS = (long) 30 * (long) 1000;

  /**
   * Passed to every offline and online query and used by subclasses when they build query
   * parameters.
   */
  protected SpatialReference outSpatialReference;

  public CommonFeatureDetailAsyncTask(SpatialReference outSpatialReference) {
    // The task name, id generator and result store all come from the shared State singleton, so
    // every instance reports into the same feature detail store.
    super("feature detail", State.getInstance().getTaskIdGenerator(), State.getInstance().FEATURE_DETAIL_RESULT_STORE);
    this.outSpatialReference = outSpatialReference;
  }

  @Override
  protected MapFeatureTaskResult runTask() {

    long start = System.currentTimeMillis();

    @SuppressWarnings("rawtypes")
    Set<EsriFeatureCallback<?>> onlineCallbacks = new HashSet<EsriFeatureCallback<?>>();
    Set<EsriFeatureCallback<RESULT>> callbacks = new HashSet<EsriFeatureCallback<RESULT>>();

    Collection<MapLayerSelection> mapLayerSelections = getMapLayerSelections();

    for (MapLayerSelection mapLayerSelection : mapLayerSelections) {

      if (!mapLayerSelection.getMapLayer().isOnline()) { // Offline / Geodatabase feature

        Collection<GeodatabaseTableWrapper> geodatabaseFeatureTables = getGeodatabaseTableWrapper(mapLayerSelection);

        // A layer with no tables is logged and skipped. It creates no callback, so it cannot make
        // the group fail or time out.
        if (geodatabaseFeatureTables.isEmpty()) {
          LogUtils.e("Could not query feature detail from map layer " + mapLayerSelection.getMapLayer() + " with no geodatabase");
          continue;
        }

        QUERY queryParameters = createOfflineQueryParameters(mapLayerSelection);

        // A null parameter object means the subclass found nothing to query for this selection, so
        // no callback is created.
        if (queryParameters != null) {

          // Each table gets its own callback, so a layer backed by several geodatabases produces
          // several callbacks that share the same query parameters.
          for (GeodatabaseTableWrapper geodatabaseFeatureTable : geodatabaseFeatureTables) {
            EsriFeatureCallback<RESULT> callback = BaseMapUtils.<RESULT, FEATURE, QUERY>getInstance().queryLocalGeodatabaseTable(mapLayerSelection, queryParameters,
                outSpatialReference, geodatabaseFeatureTable);

            callbacks.add(callback);
          }

        }

      } else { // Online feature

        Object queryParameters = createOnlineQueryParameters(mapLayerSelection);

        if (queryParameters != null) {
          onlineCallbacks.add(BaseMapUtils.getInstance().queryOnlineLayers(mapLayerSelection, queryParameters, outSpatialReference));
        }
      }
    }

    // make a set of all the callbacks
    Set<EsriFeatureCallback<?>> allCallbacks = new HashSet<EsriFeatureCallback<?>>();
    // The group waits on offline and online callbacks alike, so a failure or delay in either kind
    // decides the status for all of them.
    allCallbacks.addAll(callbacks);
    allCallbacks.addAll(onlineCallbacks);

    // --- wait for the query task to complete
    LogUtils.w("Waiting for callbacks to complete: " + callbacks.size());

    // SUCCESS is the group's starting result. A null result from waitComplete is treated further
    // down as a timeout.
    CallbackGroup<EsriErrorStatus> callbackGroup = new CallbackGroup<EsriErrorStatus>(allCallbacks, new EsriErrorStatus(
        WebServiceException.ErrorStatus.SUCCESS));

    EsriErrorStatus esriErrorStatus = callbackGroup.waitComplete(FEATURE_QUERY_TIMEOUT_MS, this);

    // Cancellation is checked before the null test, so a cancelled task reports CANCELLED even
    // when the wait returned a status.
    if (isCancelled()) {
      esriErrorStatus = new EsriErrorStatus(WebServiceException.ErrorStatus.CANCELLED);

    } else if (esriErrorStatus == null) {
      LogUtils.w("Timeout for query task after " + FEATURE_QUERY_TIMEOUT_MS / 1000 + " secs");
      esriErrorStatus = new EsriErrorStatus(WebServiceException.ErrorStatus.TIMEOUT);
    }

    // This status is never null, because EsriErrorStatus rejects a null status when it is
    // constructed.
    WebServiceException.ErrorStatus status = esriErrorStatus.getStatus();

    List<FeatureDetail> features = new ArrayList<FeatureDetail>();

    // --- Process Results

    if (WebServiceException.ErrorStatus.SUCCESS == status) {

      for (EsriFeatureCallback<RESULT> callback : callbacks) {

        // Callbacks whose result count is zero are skipped, so layers with no match add no
        // details.
        long count = BaseMapUtils.getInstance().getCount(callback.getFeatureResult());
        if (count == 0) {
          continue;
        }

        FeatureInfo featureInfo = callback.getFeatureInfo();

        if (LogUtils.isLoggable(Log.DEBUG)) {
          LogUtils.d("Found " + count + " local feature(s) of type " + featureInfo);
        }

        MapLayer mapLayer = featureInfo.getMapLayer();
        String layerUrl = mapLayer.getLayerUrl();

        if (LogUtils.isLoggable(Log.DEBUG)) {
          LogUtils.d("Retrieving detail attributes for layer with URL '" + layerUrl + "'");
        }

        // getFeatureDetails appends into the shared features list, so offline details come before
        // any online ones.
        BaseMapUtils.getInstance().getFeatureDetails(features, callback.getFeatureInfo(), callback.getFeatureResult(),
            callback.getSpatialReference());

      }

      // Online items are merged by string key in insertion order. An item with the same key from a
      // later callback replaces the earlier one, so duplicates across layers collapse into a
      // single detail.
      Map<String, FeatureListItem> onlineFeatureListItems = new LinkedHashMap<String, FeatureListItem>();

      for (EsriFeatureCallback<?> callback : onlineCallbacks) {
        onlineFeatureListItems.putAll(BaseMapUtils.getInstance().getFeatureListItemsFromOnlineResult(callback));
      }

      if (onlineFeatureListItems.size() > 0) {
        for (Map.Entry<String, FeatureListItem> entry : onlineFeatureListItems.entrySet()) {
          // Each online detail is built with the map layer selection held on the item's own
          // FeatureInfo, not with the loop's selection.
          features.add(BaseMapUtils.getInstance().createOnlineFeatureDetails(entry.getValue().getFeatureInfo().getMapLayerSelection(),
              entry.getValue()));
        }
      }
    }

    // This single timestamp is both the result time and the end point for the elapsed milliseconds
    // measured from start.
    Date end = new Date();

    MapFeatureTaskResult mapTaskResult = new MapFeatureTaskResult(end, status, esriErrorStatus, features);
    LogUtils.i("  ...finished " + this.taskName + " task " + this.id + " with status " + status + " (took " + (end.getTime() - start) + " ms)");

    return mapTaskResult;
  }

  /**
   * Retrieves list of map layer selections to query
   */
  protected abstract Collection<MapLayerSelection> getMapLayerSelections();

  /**
   * Retrieves geodatabase feature tables for offline query
   */
  protected abstract Collection<GeodatabaseTableWrapper> getGeodatabaseTableWrapper(MapLayerSelection mls);

  /**
   * Generates query parameters for an offline query
   */
  protected abstract QUERY createOfflineQueryParameters(MapLayerSelection mapLayerSelection);

  /**
   * Generates query parameters for an online query
   */
  protected abstract Object createOnlineQueryParameters(MapLayerSelection mapLayerSelection);

}
