/*
 * Supplies the ArcGIS query parameters for the base asset search task, which is typed to feature
 * query results and features.
 */
package com.welvavex.unity.ui.map

import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.FeatureQueryResult
import com.esri.arcgisruntime.data.QueryParameters
import com.welvavex.unity.map.BaseMapAssetSearchAsyncTask
import com.welvavex.util.android.task.TaskCreateException
import com.welvavex.util.arcgis.GeodatabaseTableWrapper

class FxMapAssetSearchAsyncTask @Throws(TaskCreateException::class)
constructor(notifyUserAboutResults: Boolean, spatialReference: com.esri.core.geometry.SpatialReference?, moduleId: Long, searchText: String) : BaseMapAssetSearchAsyncTask<FeatureQueryResult, Feature, QueryParameters>(notifyUserAboutResults, spatialReference, moduleId , searchText) {

    /**
     * Creates Fx query parameters
     */
    override fun createQueryParametersForAssetSearch(wrapper: GeodatabaseTableWrapper<*, *>, queryParams: String): QueryParameters {
        // The prepared where clause is used exactly as given, and at most 50 features are returned
        // per query.
        val parameters = QueryParameters()
        parameters.whereClause = queryParams
        parameters.maxFeatures = 50

        return parameters
    }
}
