/*
 * Finds feature layer definitions by layer URL and an optional web map layer id.
 * getFeatureLayerDefinition goes through a loading cache keyed on that pair, and on a miss it
 * queries the main database. queryFeatureLayerDefinition can be called directly to pick the
 * temporary database instead, which bypasses the cache.
 */
package com.welvavex.unity.data

import com.welvavex.unity.db.config.FeatureLayerDefinitionData
import com.welvavex.unity.db.config.sql.FeatureLayerDefinitionTable
import com.welvavex.unity.db.config.sql.FeatureLayerDefinitionTable.FeatureLayerDefinitionColumn
import com.welvavex.unity.util.Tuple

class ConfigDataKt : ConfigData() {
    companion object {
        /**
         * The key's a and b carry the URL and layer id. The loader always passes false, so cached
         * results come only from the main database.
         */
        private val urlFeatureLayers: Cache<Tuple<String, String, Any>, FeatureLayerDefinitionData?> =
            LoadableCache { input ->
                queryFeatureLayerDefinition(false, input.a, input.b)
            }

        @JvmStatic
        fun getFeatureLayerDefinition(featureLayerUrlMatch: String?, webMapLayerId: String?): FeatureLayerDefinitionData? =
            urlFeatureLayers.get(Tuple(featureLayerUrlMatch, webMapLayerId))

        @JvmStatic
        fun queryFeatureLayerDefinition(
            tempDb: Boolean,
            featureLayerUrlMatch: String,
            webMapLayerId: String?
        ): FeatureLayerDefinitionData? {
            // With a layer id, both columns must match and a single row is expected. Without one,
            // only the URL is matched and the first of possibly several rows is taken.
            return if (webMapLayerId != null) {
                val where =
                    FeatureLayerDefinitionColumn.FEATURELAYERURL.toString() +
                            " = ? AND " + FeatureLayerDefinitionColumn.WEBMAPLAYERID + " = ? "
                val selectionArgs = arrayOf(featureLayerUrlMatch, webMapLayerId)

                FeatureLayerDefinitionTable.TABLE.querySingleItem(tempDb, where, selectionArgs)
            } else {
                val where = FeatureLayerDefinitionColumn.FEATURELAYERURL.toString() + " = ? "
                val selectionArgs = arrayOf(featureLayerUrlMatch)

                FeatureLayerDefinitionTable.TABLE.query(tempDb, where, selectionArgs).firstOrNull()
            }
        }
    }
}
