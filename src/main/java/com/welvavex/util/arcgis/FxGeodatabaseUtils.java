/*
 * Resolves asset records to features stored in downloaded geodatabases and returns them as feature
 * list items keyed by string. The instance method groups each record's related id by its base URL
 * and maps each URL to an offline map layer. For each such layer it takes the matching feature
 * table from every cached geodatabase for that service, keeps only tables whose geometry type
 * passes the filter, and remembers the ids wanted per table. The static method queries given
 * tables of one layer by field values instead. Both run an FxMapQueryAsyncTask synchronously, with
 * an anonymous subclass that narrows each table's query, and turn task failures into
 * RuntimeException.
 */
package com.welvavex.util.arcgis;

import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.welvavex.common.Platform;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.map.MapQueryTaskResult;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.util.android.task.TaskCreateException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class FxGeodatabaseUtils extends BaseGeodatabaseUtils {
    public Map<String, FeatureListItem> loadFeatures(Collection<? extends DomainItem> assetDataList,
                                                     SpatialReference mapSpatialReference, Set<Geometry.Type> filterGeometryTypes, final long moduleId,
                                                     final boolean notifyUserAboutResults) {
        // Groups related ids by base URL so each layer is resolved once; the HashSet drops
        // repeated ids, e.g. records (A,1), (A,2), (A,1), (B,1) give {A:{1,2}, B:{1}}.
        Map<String, Set<String>> urlMap = new HashMap<>();
        for (DomainItem assetData : assetDataList) {
            Set<String> layerAssets = urlMap.get(assetData.getRelatedBaseUrl());
            if (layerAssets == null) {
                layerAssets = new HashSet<>();
                urlMap.put(assetData.getRelatedBaseUrl(), layerAssets);
            }
            layerAssets.add(assetData.getRelatedId());
        }

        // The multimap keeps insertion order and lets one layer hold several tables, one per
        // cached geodatabase; the second map is read back inside the query override, keyed by the
        // very wrapper objects put here.
        Multimap<MapLayer, GeodatabaseTableWrapper> geodatabaseFeatureTableMap = LinkedHashMultimap.create();
        final Map<GeodatabaseTableWrapper, Set<String>> geodatabaseFeatureTableObjectIds = new HashMap<>();

        // split out by database
        for (Map.Entry<String, Set<String>> item : urlMap.entrySet()) {
            // A URL that matches no layer for this module is logged and contributes nothing.
            MapLayer mapLayer = MapLayer.findByUrl(item.getKey(), moduleId);
            if (mapLayer != null) {
                String serviceUrl = mapLayer.getServiceUrl();
                if (mapLayer.isOnline()) {
                    // skip if it is an online layer
                    continue;
                } else {
                    // An empty collection means no geodatabase is cached for that service URL, so
                    // the URL yields no query.
                    Collection<FxGeodatabaseWrapper> geodatabaseWrappers = (Collection) FxGeodatabaseCache.getInstance().getWrapped(serviceUrl);
                    if (geodatabaseWrappers.isEmpty()) {
                        continue;
                    } else {
                        for (FxGeodatabaseWrapper geodatabaseWrapper : geodatabaseWrappers) {
                            // The same layer index is looked up in every cached geodatabase; one
                            // lacking that table is logged and skipped while the others still
                            // count.
                            int layerIndex = mapLayer.getLayerIndex();
                            GeodatabaseTableWrapper<GeodatabaseFeatureTable, Feature> geodatabaseFeatureTable =
                                    geodatabaseWrapper.getTableByLayerIndex(layerIndex);

                            if (geodatabaseFeatureTable == null) {
                                LogUtils.e("Cannot find geodatabase table layer " + layerIndex + " for " + mapLayer +
                                        " on service " + serviceUrl);
                                continue;
                            }

                            // Ensures the table is loaded before its geometry type is read below.
                            FxMapUtils.load(geodatabaseFeatureTable.getGeodatabaseTable());

                            // A null filter accepts every geometry type; otherwise the runtime
                            // type is converted to the core Geometry.Type before comparing.
                            if (filterGeometryTypes != null && !filterGeometryTypes.contains(FxWktUtils.convertGeometryType(
                                    geodatabaseFeatureTable.getGeodatabaseTable().getGeometryType()))) {
                                // skip this item, wrong geometry type
                                continue;
                            }

                            geodatabaseFeatureTableMap.put(mapLayer, geodatabaseFeatureTable);
                            // Every table found for one URL shares that URL's id set.
                            geodatabaseFeatureTableObjectIds.put(geodatabaseFeatureTable, item.getValue());
                        }
                    }
                }

            } else {
                LogUtils.e("Failed to find map layer with URL: " + item.getKey());
            }
        }

        // With no usable table the task is never created and an empty map is returned.
        if (!geodatabaseFeatureTableMap.isEmpty()) {
            try {
                // The task is built with no geometry, a NaN scale, no local items and no online
                // layer map, and with progress publishing off.
                FxMapQueryAsyncTask task = new FxMapQueryAsyncTask(null, geodatabaseFeatureTableMap,
                        Double.NaN, FxWktUtils.convert(mapSpatialReference), null, false, moduleId,
                        null, notifyUserAboutResults, false) {

                    @Override
                    protected QueryParameters createOfflineQueryParameters(GeodatabaseTableWrapper geodatabaseFeatureTableWrapper,
                                                                           String displayFieldName, com.esri.core.geometry.SpatialReference featureServiceSpatialReference, MapGeometry geometry) {
                        GeodatabaseFeatureTable geodatabaseFeatureTable = (GeodatabaseFeatureTable) geodatabaseFeatureTableWrapper.getGeodatabaseTable();
                        LogUtils.i("Configuring query for table: " + geodatabaseFeatureTable.getTableName());
                        // Passes null instead of the geometry, so the base query carries no
                        // spatial filter and selects only by the object ids added below.
                        QueryParameters parameters = super.createOfflineQueryParameters(geodatabaseFeatureTableWrapper, displayFieldName,
                                featureServiceSpatialReference, null);

                        Set<String> objectIdSet = geodatabaseFeatureTableObjectIds.get(geodatabaseFeatureTableWrapper);

                        // Each related id string is parsed as a long object id.
                        List<Long> objectIds = objectIdSet.stream().map(s -> Long.parseLong(s))
                                .collect(Collectors.toList());
                        parameters.getObjectIds().addAll(objectIds);

                        return parameters;
                    }
                };
                // Blocks the calling thread until every table has been queried.
                MapQueryTaskResult taskResult = task.runSynchronously();

                // The error message is a resource id resolved to text through Platform.
                if (taskResult.isError()) {
                    throw new RuntimeException("Error looking up assets from local database" +
                            Platform.getInstance().getString(taskResult.getErrorMessage()));
                }

                return taskResult.getFeatureListItems();
            } catch (TaskCreateException e) {
                throw new RuntimeException("Error looking up assets from local database: " + e.getMessage(), e);
            }
        } else {
            return new LinkedHashMap<>();
        }
    }


    /**
     * Looks up features in the given tables of one layer whose fieldName equals any of the values;
     * an empty value set returns an empty map without querying.
     */
    public static Map<String, FeatureListItem> loadFeatures(MapLayer mapLayer, Collection<GeodatabaseTableWrapper> gdbts, String fieldName, Set<?> values, SpatialReference spatialReference, final long moduleId) {
        Multimap<MapLayer, GeodatabaseTableWrapper> geodatabaseFeatureTableMap = LinkedHashMultimap.create();
        geodatabaseFeatureTableMap.putAll(mapLayer, gdbts);

        if (!values.isEmpty()) {
            try {
                FxMapQueryAsyncTask task = new FxMapQueryAsyncTask(null, geodatabaseFeatureTableMap,
                        Double.NaN, FxWktUtils.convert(spatialReference), null, false, moduleId,
                        null, false, false) {

                    @Override
                    protected QueryParameters createOfflineQueryParameters(GeodatabaseTableWrapper geodatabaseFeatureTableWrapper,
                                                                           String displayFieldName, com.esri.core.geometry.SpatialReference featureServiceSpatialReference, MapGeometry geometry) {

                        GeodatabaseFeatureTable geodatabaseFeatureTable = (GeodatabaseFeatureTable) geodatabaseFeatureTableWrapper.getGeodatabaseTable();
                        LogUtils.i("Configuring query for table: " + geodatabaseFeatureTable.getTableName());
                        // Passes the geometry through, which is null here because the task is
                        // built without one.
                        QueryParameters parameters = super.createOfflineQueryParameters(geodatabaseFeatureTableWrapper, displayFieldName,
                                featureServiceSpatialReference, geometry);

                        if (!values.isEmpty()) {

                            // Builds an IN clause, e.g. fieldName ID with values {5, "O'Neil"}
                            // gives ID IN (5,'O''Neil'); only Long, Integer and String values are
                            // written, others are skipped.
                            StringBuilder sb = new StringBuilder(fieldName + " IN (");
                            for (Object value : values) {
                                if (value instanceof Long || value instanceof Integer) {
                                    sb.append(value).append(",");
                                } else if (value instanceof String) {
                                    // Doubling single quotes keeps each string inside its SQL
                                    // literal.
                                    sb.append("'").append(((String) value).replace("'", "''")).append("',");
                                }
                            }
                            // Drops the comma that follows the last value.
                            sb.deleteCharAt(sb.length() - 1);
                            sb.append(")");

                            parameters.setWhereClause(sb.toString());

                        }

                        return parameters;
                    }
                };
                MapQueryTaskResult taskResult = task.runSynchronously();

                if (taskResult.isError()) {
                    throw new RuntimeException("Error looking up assets from local database" +
                            Platform.getInstance().getString(taskResult.getErrorMessage()));
                }

                return taskResult.getFeatureListItems();
            } catch (TaskCreateException e) {
                throw new RuntimeException("Error looking up assets from local database: " + e.getMessage(), e);
            }
        } else {
            return new LinkedHashMap<>();
        }
    }
}
