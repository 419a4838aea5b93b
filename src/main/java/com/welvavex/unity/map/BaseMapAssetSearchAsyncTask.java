package com.welvavex.unity.map;

import android.database.Cursor;

import com.esri.core.geometry.SpatialReference;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.common.CommonUtil;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.util.android.concurrent.CallbackGroup;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.ws.WebServiceException;
import com.welvavex.util.arcgis.BaseGeodatabaseUtils;
import com.welvavex.util.arcgis.GeodatabaseTableWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Abstract class for searching map features
 *
 * @param <RESULT> geodatabase result type
 * @param <FEATURE> geodatabase feature type
 * @param <QUERY> geodatabase query type
 */
public abstract class BaseMapAssetSearchAsyncTask<RESULT, FEATURE, QUERY>  extends Task<MapQueryTaskResult> {
    private static final String TASK_NAME = "map asset search query";
    /**
     * Both the per-table loop and the final wait use this limit; 30000 ms is logged as 30 secs on
     * timeout.
     */
    private static final long FEATURE_QUERY_TIMEOUT_MS=30000;
    private final SpatialReference spatialReference;
    private final boolean notifyUserAboutResults;
    private final long moduleId;
    private final String searchText;
    private List<Map.Entry<MapLayer, GeodatabaseTableWrapper>> geoDatabaseFeatureTableList;

    public String getSearchText() {
        return searchText;
    }

    public BaseMapAssetSearchAsyncTask(boolean notifyUserAboutResults,
                                       SpatialReference spatialReference, long moduleId, String searchText) throws TaskCreateException
    {
        super(TASK_NAME, State.getInstance().getTaskIdGenerator(), State.getInstance().MAP_QUERY_RESULT_STORE);
        this.spatialReference = spatialReference;
        this.moduleId = moduleId;
        this.notifyUserAboutResults = notifyUserAboutResults;
        this.searchText = searchText;
    }

    /**
     * Finds tables with an indexed column and starts one async query per table. Then it waits for
     * all of them and merges their feature items. A table without usable indexed columns is
     * skipped rather than failing the task.
     */
    @Override
    protected MapQueryTaskResult runTask() {
        final Set<EsriFeatureCallback<RESULT>> callbacks = new HashSet<EsriFeatureCallback<RESULT>>();
        // The entries are copied into a new list so the subclass hook can append tables and the
        // list can be sorted.
        geoDatabaseFeatureTableList = new ArrayList<Map.Entry<MapLayer, GeodatabaseTableWrapper>>(BaseGeodatabaseUtils.getGeodatabaseFeatureTableMapForAssetSearch().entries());

        // Tables added here are sorted along with the rest.
        if (CommonUtil.isCityworksWorkActivity()) {
            addGeoDBTablesToMap(geoDatabaseFeatureTableList);
        }

        // Sorting by geodatabase path puts tables of the same file next to each other. The loop
        // below then opens each file once. With paths A, B, A unsorted, A would be opened twice.
        Collections.sort(geoDatabaseFeatureTableList,
                (o1, o2) -> o1.getValue().getGeodatabasePath().compareTo(o2.getValue().getGeodatabasePath()));

        SQLiteDatabase geoDb = null;
        //Geo DB Query
        for (Map.Entry<MapLayer, GeodatabaseTableWrapper> entry : geoDatabaseFeatureTableList) {
            // Cancellation is checked once per table before any database work. The open database
            // is closed before returning a CANCELLED result with no feature items.
            if (isCancelled()) {
                if (geoDb != null) {
                    geoDb.close();
                }
                final MapQueryTaskResult mapTaskResult = new MapQueryTaskResult(new Date(), WebServiceException.ErrorStatus.CANCELLED, new EsriErrorStatus(WebServiceException.ErrorStatus.CANCELLED), null, null, null, true, notifyUserAboutResults);
                LogUtils.i("  .task cancelled");
                return mapTaskResult;
            }
            final GeodatabaseTableWrapper<?, FEATURE> gdbFeatureTable = entry.getValue();
            final String tableName = gdbFeatureTable.getTableName();

            final HashMap<String, ArrayList<String>> indexedColumns = new HashMap<>();
            try {
                //Open geoDB only if it has not been opened previously
                if (geoDb == null || !geoDb.getPath().equals(gdbFeatureTable.getGeodatabasePath())) {
                    if (geoDb != null) {
                        geoDb.close();
                    }
                    geoDb = SQLiteDatabase.openDatabase(gdbFeatureTable.getGeodatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
                }

                //Read all the indexed column name and their respective data types in a hashmap
                Cursor cursor = geoDb.rawQuery("PRAGMA index_list(" + tableName + ")", null);
                ArrayList<String> indexTableNames = new ArrayList<>();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        final int columnIndex = cursor.getColumnIndex("name");
                        indexTableNames.add(cursor.getString(columnIndex));
                        LogUtils.i("Index Table name " + cursor.getString(columnIndex) + " for table " + tableName);
                    }
                    cursor.close();
                }

                //Get the name of the indexed column for a table from each indexTableNames
                for (String indexTableName : indexTableNames) {
                    // Each index lists its columns. The table's column info is then scanned to
                    // find each indexed column's declared type.
                    cursor = geoDb.rawQuery("PRAGMA index_info('" + indexTableName + "')", null);
                    while (cursor.moveToNext()) {
                        final int columnIndex = cursor.getColumnIndex("name");
                        final Cursor newCursor = geoDb.rawQuery("Pragma table_info(" + tableName + ")", null);
                        while (newCursor.moveToNext()) {
                            final int typeColumnIndex = newCursor.getColumnIndex("name");
                            final String columnName = newCursor.getString(typeColumnIndex);
                            if (columnName.equals(cursor.getString(columnIndex))) {
                                final String type = newCursor.getString(newCursor.getColumnIndex("type"));
                                // The first column seen for a type creates that type's list.
                                if (indexedColumns.get(type) == null) {
                                    indexedColumns.put(type, new ArrayList<String>());
                                }
                                indexedColumns.get(type).add(cursor.getString(columnIndex));
                                LogUtils.i("Indexed column name " + cursor.getString(columnIndex) + " in table " + tableName);
                            }
                        }
                        newCursor.close();
                    }
                    cursor.close();
                }

            } catch (Exception e) {
                // Any failure is only logged. The table continues with whatever columns were
                // collected before it, and with none it is skipped below.
                LogUtils.e("Unable to perform db operation on geodb", e);
            }

            LogUtils.i("indexed columns size " + indexedColumns.size());
            //create query string
            // escape single quotes so the search text stays inside its SQL string literal
            final String escapedSearchText = searchText == null ? null : searchText.replace("'", "''");
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, ArrayList<String>> indexedColumnNameEntry : indexedColumns.entrySet()) {
                final String indexType = indexedColumnNameEntry.getKey();
                final List<String> columnNameList = indexedColumnNameEntry.getValue();

                //skip index types whose columns include gdb_from_date or gdb_to_date
                //as these columns fields are not exposed when working offline and
                //its only visible for sqlite when debugging within the app
                if (!columnNameList.contains("gdb_from_date") && !columnNameList.contains("gdb_to_date")){
                    // A declared type containing "text" (any case; SQLite reports it as TEXT) gets
                    // a prefix match, for example NAME LIKE 'Ma%'. Every other type is compared
                    // for equality against the quoted search text.
                    if (indexType.toLowerCase().contains("text")) {
                        for (String columnName : columnNameList) {
                            sb.append(columnName).append(" LIKE ").append("'").append(escapedSearchText).append("%'").append(" OR ");
                        }
                    } else {
                        for (String columnName : columnNameList) {
                            sb.append(columnName).append(" = ").append("'").append(escapedSearchText).append("'").append(" OR ");
                        }
                    }
                }
            }

            //trim off the trailing " OR "
            String queryParams = null;
            // An empty builder means no usable indexed column, so no query is started for this
            // table.
            if(!sb.toString().isEmpty()) {
                // Removes the 4 characters of the last " OR ". For example, "A = 'x' OR B = 'x' OR
                // " becomes "A = 'x' OR B = 'x'".
                queryParams = sb.substring(0, sb.length() - 4);
            }

            if (queryParams != null) {
                MapLayerSelection mapLayerSelection = MapLayerSelection.findByMapLayerIdAndModuleId(entry.getKey().getId(), moduleId);
                // The query runs asynchronously. Its callback is kept for the combined wait after
                // the loop.
                final EsriFeatureCallback<RESULT> callback = BaseMapUtils.<RESULT, FEATURE, QUERY>getInstance().queryLocalGeodatabaseTable(mapLayerSelection, createQueryParametersForAssetSearch(gdbFeatureTable, queryParams), spatialReference, gdbFeatureTable);
                callbacks.add(callback);
            } else {
               LogUtils.e("No indexed columns found for table" + tableName);
            }
        }

        // Closes the last database opened by the loop. Earlier ones were closed when the path
        // changed.
        if (geoDb != null) {
            geoDb.close();
        }

        final Map<String, FeatureListItem> featureListItems = new LinkedHashMap<String, FeatureListItem>();
        // These defaults stand when no table produced a query, giving FAILURE with an empty item
        // map.
        EsriErrorStatus esriErrorStatus = new EsriErrorStatus(WebServiceException.ErrorStatus.FAILURE);
        WebServiceException.ErrorStatus status = WebServiceException.ErrorStatus.FAILURE;
        if (callbacks.size() > 0) {
            // wait for the query to complete async so we can be responsive to the user's choice to cancel
            esriErrorStatus = new CallbackGroup<>(callbacks, new EsriErrorStatus(WebServiceException.ErrorStatus.SUCCESS)).waitComplete(FEATURE_QUERY_TIMEOUT_MS, this);

            if (isCancelled()) {
                // set the status to cancelled if the task is cancelled
                esriErrorStatus = new EsriErrorStatus(WebServiceException.ErrorStatus.CANCELLED);
            } else if(esriErrorStatus == null) {
                //if task is not cancelled and the status is not updated so mapping to timeout
                LogUtils.w("Timeout for query task after " + FEATURE_QUERY_TIMEOUT_MS/1000+ " secs");
                esriErrorStatus = new EsriErrorStatus(WebServiceException.ErrorStatus.TIMEOUT);
            }

            //gather up our results
            status = esriErrorStatus.getStatus();
            // Items are gathered only on SUCCESS. Otherwise the result carries the status with an
            // empty map.
            if (WebServiceException.ErrorStatus.SUCCESS == status) {
                for (EsriFeatureCallback<RESULT> callback : callbacks) {
                    // The callbacks come from a HashSet, so table order is unspecified. A key seen
                    // again replaces the earlier item's value but keeps its first position.
                    featureListItems.putAll(BaseMapUtils.<RESULT, FEATURE, QUERY>getInstance().getFeatureListItemsFromGeodatabaseResult(callback));
                }
            }
        }
        final Date end = new Date();
        // build the MapQueryTaskResult, using a null err for online since there is no online query to go with here
        final MapQueryTaskResult mapTaskResult = new MapQueryTaskResult(end, status, esriErrorStatus, null, null, featureListItems, true, notifyUserAboutResults);
        LogUtils.i("  ...finished " + taskName + " task " + id + " with status " + status + "]");
        return mapTaskResult;
    }

    /**
     * Returns the query parameters to query the geodatabase feature table
     */
    protected abstract QUERY createQueryParametersForAssetSearch(GeodatabaseTableWrapper geodatabaseFeatureTable, String queryParams);

    /**
     *
     * @param geoDatabaseFeatureTableList List of geodatabase tables in the current workspace
     */
    protected void addGeoDBTablesToMap(List<Map.Entry<MapLayer, GeodatabaseTableWrapper>> geoDatabaseFeatureTableList) {
    }
}
