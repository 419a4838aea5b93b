/*
 * Runs a background search that finds, for each given feature list item backed by an ArcGIS
 * feature, its related features through every relationship in which its table is the origin, and
 * collects them per source item. Each call cancels the previous job, launches a new coroutine on
 * the IO dispatcher, refreshes the shared layer-selection snapshot, and then queries items one by
 * one. Results are turned into FeatureListItems by the private converter, which reads that
 * snapshot under a lock. The completion callback gets partial results (false) at most about every
 * two seconds and one final result (true) only if the job was not cancelled.
 */
package com.welvavex.unity.ui.utils

import com.esri.arcgisruntime.arcgisservices.RelationshipRole
import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.arcgisruntime.data.ArcGISFeatureTable
import com.esri.arcgisruntime.data.RelatedFeatureQueryResult
import com.esri.arcgisruntime.data.RelatedQueryParameters
import com.welvavex.common.util.BaseDateUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.data.FeatureInfo
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.map.BaseMapUtils
import com.welvavex.unity.model.common.MapLayerSelection
import com.welvavex.util.arcgis.FxWktUtils
import java.util.Calendar
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Class that manages and does queries for related features.
 */
object FxRelatedFeatureSearchManager {
    /**
     * Refreshed at the start of each search and read while converting results, from the IO
     * coroutine, so every access synchronizes on the list itself.
     */
    internal val mapLayerSelectionList = mutableListOf<MapLayerSelection>()

    /**
     * The currently running search job, if any.
     */
    var currentSearchJob: Job? = null

    /**
     * Cancels the current `currentSearchJob` if it exists.
     */
    fun cancelCurrentSearch() {
        // Cancellation is cooperative: the search only checks isActive between items and between
        // relationships, so a query already blocked in get() still runs to the end.
        currentSearchJob?.cancel()
    }

    /**
     * Indicates whether the current search is in progress.
     */
    fun isSearchInProgress(): Boolean {
        // Returns false when no search has ever been started.
        return currentSearchJob?.isActive ?: false
    }

    /**
     * Epoch milliseconds of the last partial callback, shared across searches. Starting at 0 lets
     * the first partial callback fire at once.
     */
    private var lastInvokedCompletion: Long = 0

    /**
     * Query related features for the given feature list items.
     * This will cancel the current job, if one is running.
     *
     * @param completion receives the related features per item and whether the search has finished.
     */
    fun queryRelatedFeaturesForFeatures(
        featureListItems: List<FeatureListItem>,
        completion: (Map<FeatureListItem, List<FeatureListItem>>, Boolean) -> Unit
    ) {
        // Cancel the current running job.
        currentSearchJob?.cancel()

        // The completion runs on an IO thread, not the caller's thread.
        currentSearchJob = CoroutineScope(Dispatchers.IO).launch {
            // This same mutable map is passed to every completion call and keeps growing after
            // earlier calls have returned.
            val relatedFeaturesMap: MutableMap<FeatureListItem, MutableList<FeatureListItem>> = mutableMapOf()
            val selections = State.getInstance().getAssetMapLayerSelections(
                State.getInstance().currentModuleId).values.flatten()
            synchronized(mapLayerSelectionList) {
                mapLayerSelectionList.clear()
                mapLayerSelectionList.addAll(selections)
            }
            for (featureListItem in featureListItems) {
                // After cancellation, the remaining items are skipped one by one, but the
                // throttled callback check below still runs for each of them.
                if (!isActive) {
                    continue
                }
                val agsFeature = featureListItem.feature as? ArcGISFeature
                agsFeature?.let { feature ->
                    val agsFeatureTable = feature.featureTable
                    try {
                        val allRelationshipInfos = agsFeatureTable.layerInfo.relationshipInfos
                        for (relationshipInfo in allRelationshipInfos) {
                            // Only relationships where this feature's table is the origin are
                            // queried.
                            if (relationshipInfo.role != RelationshipRole.ORIGIN) {
                                continue
                            }

                            if (!isActive) {
                                // Leaving here ends the search without the final completion call.
                                return@launch
                            }
                            // Run the related-feature query and collect its results
                            suspendCancellableCoroutine<Unit> { continuation ->
                                val relatedQueryParams = RelatedQueryParameters(relationshipInfo)
                                // get() blocks the IO thread. An exception from it propagates to
                                // the outer handler, which logs it and skips this item's remaining
                                // relationships.
                                val relatedFeatureQueryResults =
                                    agsFeatureTable.queryRelatedFeaturesAsync(feature, relatedQueryParams)
                                        .get()
                                try {
                                    val relatedFeatureListItems = getFeatureListItemsFromResult(relatedFeatureQueryResults)
                                    // The first relationship creates the list and later ones
                                    // append to it, so relationships returning 3 and 2 features
                                    // give 5 entries.
                                    val itemList = relatedFeaturesMap.getOrDefault(featureListItem, mutableListOf())
                                    itemList.addAll(relatedFeatureListItems.values.toList().filterNotNull())
                                    relatedFeaturesMap[featureListItem] = itemList
                                    continuation.resume(Unit)
                                } catch (e: Exception) {
                                    LogUtils.e("Exception occurred while searching related items ${e.message}")
                                    continuation.resume(Unit)
                                }
                            }
                        }
                    } catch (e: CancellationException) {
                        // Rethrown so that cancellation is not swallowed by the generic handler
                        // below.
                        throw e
                    } catch (e: Exception) {
                        LogUtils.e("Exception while searching for related features ${e.message}")
                    }
                }
                //Call the callback if it has not been called for more than 2 seconds
                if (Date().time.minus(lastInvokedCompletion) > 2000L) {
                    completion(relatedFeaturesMap, false)
                    lastInvokedCompletion = Date().time
                }
            }
            LogUtils.i("relatedFeatureListItems Size - ${relatedFeaturesMap.size}")
            // A cancelled search never delivers the final true result.
            if (!isActive) {
                return@launch
            }
            completion(relatedFeaturesMap, true)
        }
    }

    /**
     * Keys are featureUrl, so a later feature with the same URL replaces an earlier one across all
     * result sets.
     */
    private fun getFeatureListItemsFromResult(relatedFeatureQueryResultList: List<RelatedFeatureQueryResult>)
            : Map<String, FeatureListItem> {
        val featureListItems: MutableMap<String, FeatureListItem> = mutableMapOf()
        for (relatedFeatureQueryResults in relatedFeatureQueryResultList) {
            for (feature in relatedFeatureQueryResults) {
                try {
                    // Features whose table is not an ArcGISFeatureTable are skipped.
                    val table = feature.featureTable as? ArcGISFeatureTable ?: continue
                    val featureLayerInfo = table.getLayerInfo()
                    val layerDescription = featureLayerInfo.serviceLayerName
                    //Attribute name on which layer is rendered
                    val layerToDisplay = featureLayerInfo.displayFieldName

                    // Both layer name and layer index must match. If none matches, FeatureInfo is
                    // built with a null selection.
                    val mapLayerSelection = synchronized(mapLayerSelectionList) { mapLayerSelectionList.firstOrNull {
                        it.mapLayer.layerName == featureLayerInfo.serviceLayerName
                            && it.mapLayer.layerIndex?.toLong() == featureLayerInfo.serviceLayerId
                    } }
                    val featureType = FxWktUtils.convertGeometryType(feature.featureTable.geometryType);
                    val featureInfo = FeatureInfo(mapLayerSelection, false, layerDescription,
                        layerToDisplay, featureType, null,
                        false, hashSetOf(), null);
                    val baseMapUtilsInstance = BaseMapUtils.getInstance<Any, Any, Any>()
                    val id = baseMapUtilsInstance.getId(feature)
                    val spatialReference = baseMapUtilsInstance.getSpatialReference(feature)
                    val geometry = baseMapUtilsInstance.getGeometry(feature, spatialReference)
                    val attributesMap = baseMapUtilsInstance.getAttributes(feature) ?: mutableMapOf()
                    // The description is null when the display field is missing from the
                    // attributes.
                    var description = attributesMap[layerToDisplay]?.toString()
                    // Calendar values are shown as formatted date and time instead of the
                    // Calendar's toString.
                    if(attributesMap[layerToDisplay] is Calendar){
                        val calendar= (attributesMap[layerToDisplay] as Calendar)
                        val date = (calendar).time;
                        description = BaseDateUtils.getInstance().formatDateAndTime(
                            date
                        )
                    }
                    val featureListItem = FeatureListItem(featureInfo, geometry, id, description,
                        attributesMap, id, feature);
                    featureListItems.put(featureListItem.featureUrl, featureListItem)
                } catch (npe: NullPointerException) {
                    // Only a NullPointerException is handled per feature. Any other exception
                    // aborts the whole conversion, and the caller logs it and adds nothing for
                    // that relationship.
                    LogUtils.et("Error iterating over search results", npe)
                }
            }
        }
        return featureListItems
    }
}
