/*
 * Links map features and replica list items to records in downloaded replica databases, finds
 * features for replica records, and runs text searches over replicas. findReplicaItemsWithChildren
 * splits its input. Replica list items are looked up by id, one query per table. Other features
 * are matched through each latest replica file's table metadata, which names a GIS field and the
 * replica column holding its value. findFeature walks from a replica record up through its parents
 * until some mapped column leads to a map feature. findAny searches every table of every latest
 * replica for text and checks a cancel flag between queries.
 */
package com.welvavex.unity.util;

import android.database.Cursor;

import com.esri.core.geometry.SpatialReference;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.welvavex.common.db.CollectionAppender;
import com.welvavex.common.db.KeyGen;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.data.ReplicaListItem;
import com.welvavex.unity.map.FeatureDetailTask;
import com.welvavex.unity.map.MapFeatureTaskResult;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.unity.model.config.Artifact;
import com.welvavex.unity.model.config.ArtifactType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Support for replicas.
 *
 *
 */
public class Replica
{

    /**
     * findAny returns null without querying when the text is null or shorter than this, so "ab"
     * returns null while "abc" searches.
     */
    private static final int GLOBAL_QUERY_SEARCH_TEXT_MIN_LENGTH = 3;
    /**
     * Passed to each table query in findAny, so the overall result can exceed this when several
     * tables are searched.
     */
    private static final int GLOBAL_QUERY_RESULTS_LIMIT = 1000;

    /**
     * Adds a slash only when the configured server URL lacks one, so a base of "server/base" and
     * one of "server/base/" both give "server/base/artifacts/".
     */
    static String getDefaultBaseUrl ()
    {

        StringBuilder artifactUrl = new StringBuilder(
                State.getInstance().getArtifactsServerUrl(null));
        if (!artifactUrl.toString().endsWith("/"))
        {

            artifactUrl.append("/");
        }
        artifactUrl.append("artifacts/");
        return artifactUrl.toString();
    }

    /**
     * Finds the ReplicaItem for each of the provided <code>FeatureListItem</code> objects which have children in
     * the replica.
     *
     * @param featureListItems  A collection of {@link FeatureListItem} objects which may have replica items with children.
     *
     * @return The Map of FeatureListItem to corresponding {@link ReplicaItem}.
     */
    public static Map<FeatureListItem, ReplicaItem> findReplicaItemsWithChildren (
            Collection<FeatureListItem> featureListItems)
    {

        // Filled by both lookups below; their inputs are split by type in the loop, so neither
        // overwrites the other's keys.
        Map<FeatureListItem, ReplicaItem> result = new HashMap<>();
        // Groups replica list items by table so findReplicasWithChildren queries each table once;
        // as a set multimap it keeps equal items for one table only once.
        Multimap<ReplicaTableDetails, ReplicaListItem> replicaTableItems = LinkedHashMultimap.create();

        // Involve the search only for the ReplicaListItem
        // Add the features which are not ReplicaListItem to another list.
        Set<FeatureListItem> gisFeatures = new HashSet<>();
        for (FeatureListItem featureListItem : featureListItems)
        {

            if (featureListItem instanceof ReplicaListItem)
            {

                ReplicaListItem replicaListItem = (ReplicaListItem) featureListItem;
                replicaTableItems.put(replicaListItem.getReplicaItem().getTableDetails(), replicaListItem);
            }
            else
            {

                gisFeatures.add(featureListItem);
            }
        }

        // Both calls write into the same result map, which is then returned.
        findReplicasWithChildren(result, replicaTableItems);
        findGisFeaturesWithReplicaItemsWithChildren(result, gisFeatures);
        LogUtils.i("Found replica items: " + result.size());
        return result;
    }

    private static Map<FeatureListItem, ReplicaItem> findGisFeaturesWithReplicaItemsWithChildren (
            Map<FeatureListItem, ReplicaItem> listItemReplicas, Collection<FeatureListItem> featureListItems)
    {
        // Only the latest downloaded file per replica artifact name is searched, and every table
        // metadata entry of each is queried separately.
        Map<Artifact, File> replicaNameFileMap = getReplicaFiles();

        String artifactUrl = getDefaultBaseUrl();
        for (Map.Entry<Artifact, File> entry : replicaNameFileMap.entrySet())
        {

            LogUtils.i("Searching for replica items in replica: " + entry.getKey());
            ReplicaDetails replicaDetails = new ReplicaDetails(artifactUrl, entry.getKey().getName(), entry.getValue().getName());
            List<ReplicaTableMetaData> metaList = ReplicaTableMetaData.findAll(replicaDetails);
            for (ReplicaTableMetaData metaData : metaList)
            {

                findGisFeaturesWithReplicaItemsWithChildren(replicaDetails, listItemReplicas, metaData, featureListItems);
            }
        }
        return listItemReplicas;
    }

    /**
     * Builds an index from the string form of each feature's GIS field value to that feature, then
     * queries the replica table for those values and maps each returned record back to its feature
     * through the index.
     */
    private static Map<FeatureListItem, ReplicaItem> findGisFeaturesWithReplicaItemsWithChildren (
            final ReplicaDetails replicaDetails,
            final Map<FeatureListItem, ReplicaItem> featureRecords,
            final ReplicaTableMetaData replicaTableMetaData,
            final Collection<FeatureListItem> featureListItems)
    {

        long start = System.currentTimeMillis();
        LogUtils.i("Searching for replica items in replica: " + replicaDetails + " " + replicaTableMetaData);
        final Set<String> gisFeatureValues = new HashSet<>();
        final Map<String, FeatureListItem> features = new HashMap<>();
        final String columnName = replicaTableMetaData.getGisColumn();
        final String gisFieldName = replicaTableMetaData.getGisFieldName();
        for (FeatureListItem featureListItem : featureListItems)
        {

            // Features without a value for the GIS field take no part; String.valueOf makes a
            // numeric 42 match a column value of "42".
            Object value = featureListItem.getDisplayAttributes().get(gisFieldName);
            if (value == null)
            {

                continue;
            }
            String key = String.valueOf(value);
            gisFeatureValues.add(key);
            // When two features share a value, the later one replaces the earlier in the index, so
            // only the later can receive a replica record.
            FeatureListItem previousFeature = features.put(key, featureListItem);
            if (previousFeature != null)
            {

                LogUtils.w("More that one feature had the same value for property: " + columnName + " value: " + key);
            }
        }

        // getKey returns null and the map argument of put is unused; all work happens in put,
        // which writes straight into featureRecords.
        KeyGen<String, ReplicaItem> keyGen = new KeyGen<String, ReplicaItem>()
        {

            @Override
            public String getKey (ReplicaItem replicaItem)
            {

                return null;
            }

            @Override
            public void put (ReplicaItem item, Cursor cursor, Map map)
            {

                String value;
                int columnIndex = cursor.getColumnIndex(columnName);
                // A missing column gives a null value; no index key is ever null, so the lookup
                // below fails and only an error is logged.
                if (columnIndex != -1)
                {

                    value = cursor.getString(columnIndex);
                }
                else
                {

                    LogUtils.e("Column doesn't exist in replica table: " + replicaTableMetaData.getGisColumn());
                    value = null;
                }
                FeatureListItem featureListItem = features.get(value);
                if (featureListItem != null)
                {

                    // If several records match one feature, the last one read is kept and an error
                    // is logged for each replaced record.
                    if ((featureRecords.put(featureListItem, item) != null))
                    {

                        LogUtils.e("Multiple replica records found for feature with replica key: " + value);
                    }
                }
                else
                {

                    LogUtils.e("We just did a lookup for records based on provided features, but now we can't find the feature? Value: " + value);

                }
            }
        };
        // Queries the table named by the metadata for all collected values in its GIS column,
        // honouring the metadata's case sensitivity.
        ReplicaItem.findByValues(new ReplicaTableDetails(replicaDetails, replicaTableMetaData.getTableName()),
                                 gisFeatureValues.toArray(new String[gisFeatureValues.size()]), replicaTableMetaData.getGisColumn(),
                                 keyGen, true, replicaTableMetaData.getCaseSensitive());
        LogUtils.i("Searching for replica items in replica complete. elapsed: " + (System.currentTimeMillis() - start) + "ms ");
        return featureRecords;
    }

    /**
     * Indexes each replica item to its list item, then per table queries the "id" column for the
     * collected ids; put maps each returned item back through that index, so the lookup relies on
     * the returned item being equal to one indexed here.
     */
    private static void findReplicasWithChildren (final Map<FeatureListItem, ReplicaItem> listItemReplicas,
                                                  Multimap<ReplicaTableDetails, ReplicaListItem> replicaTableListItems)
    {
        LogUtils.i("Searching for replica items which have children: " + replicaTableListItems.size());
        // Shared across all tables, so it keeps growing over the loop below.
        final Map<ReplicaItem, FeatureListItem> replicaFeatures = new HashMap<>();

        final KeyGen<String, ReplicaItem> keyGen = new KeyGen<String, ReplicaItem>()
        {

            @Override
            public String getKey (ReplicaItem replicaItem)
            {

                return null;
            }

            @Override
            public void put (ReplicaItem replicaItem, Cursor cursor, Map map)
            {

                FeatureListItem featureListItem = replicaFeatures.get(replicaItem);
                if (featureListItem != null)
                {

                    if ((listItemReplicas.put(featureListItem, replicaItem) != null))
                    {

                        LogUtils.e("Multiple replica records found for replica item: " + replicaItem);
                    }
                }
                else
                {

                    LogUtils.e("We just did a lookup for records based on provided replica item, but now we can't find the replica item? Value: " + replicaItem);

                }
            }
        };

        for (ReplicaTableDetails rtd : replicaTableListItems.keySet())
        {

            // A set, so an id repeated among items of one table is queried once.
            Set<String> ids = new HashSet<>();
            Collection<ReplicaListItem> items = replicaTableListItems.get(rtd);
            for (ReplicaListItem item : items)
            {

                replicaFeatures.put(item.getReplicaItem(), item);
                ids.add((item.getReplicaItem().getId()));
            }
            ReplicaItem.findByValues(rtd, ids.toArray(new String[ids.size()]), "id", keyGen, true, Boolean.TRUE);
        }
    }

    /**
     * Queries the ancestor's table for records under the ancestor's absolute path matching the
     * text; each match is wrapped with the ancestor's geometry, since the record itself carries
     * none here.
     */
    public static List<FeatureListItem> findDescendants (final ReplicaListItem ancestor, String text)
    {

        LogUtils.i("Searching for descendants with text: " + text);
        final List<FeatureListItem> matches = new ArrayList<>();
        ReplicaItem.findWithAncestorText(
                ancestor.getReplicaItem().getTableDetails(),
                (ancestor.getReplicaItem()).getAbsolutePath(), text,
                new CollectionAppender<ReplicaItem, List<ReplicaItem>>()
                {

                    @Override
                    public void add (List<ReplicaItem> result, ReplicaItem item)
                    {

                        matches.add(new ReplicaListItem(item, ancestor.getGeometry()));
                    }
                }, 0);
        return matches;
    }

    /**
     * Starts the parent walk with an empty cache of layer selections per GIS field name.
     */
    public static FeatureDetail findFeature (ReplicaItem replicaItem,
                                             long moduleId,
                                             SpatialReference spatialReference)
    {

        return findFeature(replicaItem, moduleId, spatialReference, new HashMap<String, Set<MapLayerSelection>>());
    }

    /**
     * Returns null once the walk passes the root record. For each table metadata whose GIS column
     * has a value on this record, it queries the asset map layers for that field and returns the
     * first feature found; if none match, it repeats with the parent record.
     */
    private static FeatureDetail findFeature (ReplicaItem replicaItem,
                                              long moduleId,
                                              SpatialReference spatialReference,
                                              Map<String, Set<MapLayerSelection>> fieldNameFeatureLayerUrls)
    {

        if (replicaItem == null)
        {

            return null;
        }
        LogUtils.i("Find feature for replica item: " + replicaItem);
        List<ReplicaTableMetaData> tableMetaDatas = ReplicaTableMetaData.findForTable(replicaItem.getTableDetails());
        for (ReplicaTableMetaData tableMetaData : tableMetaDatas)
        {

            String replicaColumn = tableMetaData.getGisColumn();
            String columnValue = replicaItem.getStringPropertyWithKey(replicaColumn);
            if (columnValue != null)
            {

                String fieldName = tableMetaData.getGisFieldName();
                // The cache is shared across the recursive calls, so layers for a field name are
                // looked up once per walk even when ancestors use the same field.
                Set<MapLayerSelection> featureLayerUrls = fieldNameFeatureLayerUrls.get(fieldName);
                if (featureLayerUrls == null)
                {

                    featureLayerUrls = MapLayerSelection.findAssetMapLayerSelectionsWithFieldForModule(
                            fieldName, moduleId);
                    fieldNameFeatureLayerUrls.put(fieldName, featureLayerUrls);
                }
                FeatureDetailTask folderFeatureTask = new FeatureDetailTask(
                        featureLayerUrls,
                        spatialReference, fieldName, columnValue);
                // Runs the feature query on the calling thread and blocks until it finishes; an
                // error result or empty feature list moves on to the next metadata entry.
                MapFeatureTaskResult folderTaskResult = (MapFeatureTaskResult) folderFeatureTask.runSynchronously();
                if (!folderTaskResult.isError() && folderTaskResult.getFeatures() != null &&
                    !folderTaskResult.getFeatures().isEmpty())
                {

                    // Just get the first detail from the list.
                    return folderTaskResult.getFeatures().iterator().next();
                }
            }
        }
        // Tail step of the walk: an item with no matching column value or no matching feature
        // defers to its parent.
        return findFeature(replicaItem.findParent(), moduleId, spatialReference, fieldNameFeatureLayerUrls);
    }

    /**
     * Returns the latest replicas that have been downloaded
     *
     * @return the latest downloaded replicas or an empty Map if no replica has been downloaded
     */
    private static Map<Artifact, File> getReplicaFiles ()
    {

        // Keeps one entry per artifact name: the first artifact seen with a name decides, and
        // later artifacts with the same name are skipped even when the first had no downloaded
        // file.
        List<Artifact> artifacts = Artifact.findByType(ArtifactType.Type.Replica);
        Map<Artifact, File> result = new HashMap<>();
        Set<String> replicaNames = new HashSet<>();
        for (Artifact artifact : artifacts)
        {

            if (!replicaNames.contains(artifact.getName()))
            {

                replicaNames.add(artifact.getName());
                File file = Artifact.getLatestFile(artifact.getArtifactType().getDir(),
                                                   artifact.getFileNameRegex());
                if (file != null)
                {

                    LogUtils.i("Found replica: " + file.getName());
                    result.put(artifact, file);
                }
                else
                {

                    LogUtils.w("No Replica downloaded for artifact: " + artifact.getName());
                }
            }
        }
        return result;
    }

    /**
     * Returns null when the text is too short or when the search was cancelled, including
     * cancellation after the last table query; an empty list means a finished search with no
     * matches.
     */
    public static List<FeatureListItem> findAny (ReplicaSearchManager.ReplicaSearch replicaSearch)
    {

        String filterText = replicaSearch.getText();
        if (filterText == null || filterText.length() < GLOBAL_QUERY_SEARCH_TEXT_MIN_LENGTH)
        {

            return null; // No text to search
        }

        final List<FeatureListItem> matches = new ArrayList<>();
        Map<Artifact, File> result = getReplicaFiles();

        String artifactUrl = getDefaultBaseUrl();
        for (Map.Entry<Artifact, File> entry : result.entrySet())
        {

            if (replicaSearch.isCancelled())
            {

                break;
            }
            LogUtils.i("Searching for replica items in replica: " + entry.getKey());
            ReplicaDetails replicaDetails = new ReplicaDetails(artifactUrl, entry.getKey().getName(), entry.getValue().getName());
            // Ignores the list it is given and appends to matches, wrapping each record with no
            // geometry.
            CollectionAppender<ReplicaItem, List<ReplicaItem>> appender = new CollectionAppender<ReplicaItem, List<ReplicaItem>>()
                    {

                        @Override
                        public void add (List<ReplicaItem> result, ReplicaItem item)
                        {

                            matches.add(new ReplicaListItem(item, null));
                        }
                    };

            for(ReplicaTableDetails tableDetails : replicaDetails.getTables())
            {

                // Checked before each table query, so cancellation stops at most one query late.
                if (replicaSearch.isCancelled())
                {

                    break;
                }
                ReplicaItem.findWithAncestorText(tableDetails, null, filterText, appender, GLOBAL_QUERY_RESULTS_LIMIT);
            }
        }
        return replicaSearch.isCancelled() ? null : matches;
    }
}
