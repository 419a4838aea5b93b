/*
 * Tracks offline geodatabase generation for feature services, keeping a status per service url and
 * recording when each cache file was last generated as a JSON list in a user preference.
 * initiateGeodatabaseGeneration drops MapServer urls and services whose cache and artifact already
 * exist, then passes the rest to generateGeodatabase, which in this class does nothing and is open
 * for subclasses. shouldCheckForMobileMapCacheRefresh, updateCityworksPreferencesAndPublishEvent
 * and updateGeodatabaseStatusToFailed write to the same status map and preference. The two status
 * getters read that shared state back. A single shared instance is held in the companion object
 * and can be assigned only once.
 */
package com.welvavex.util.arcgis

import android.content.ContentValues
import com.welvavex.common.db.DbUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.GenerateGeodatabaseCompleteEvent
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.data.CityworksMapCacheConfig
import com.welvavex.unity.data.CityworksMapCacheConfigList
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.sql.MapLayerTable
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.common.MapService
import com.welvavex.unity.model.config.Artifact
import com.welvavex.unity.model.config.ArtifactType
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.util.getText
import com.welvavex.util.android.JsonUtils
import com.welvavex.util.android.task.SimpleTaskResult
import java.io.File
import java.util.Date
import org.greenrobot.eventbus.EventBus

/**
 * Tracks geodatabase (mobile map cache) generation for the Cityworks feature services
 */
open class GenerateGeodatabase {

    // Generation status per feature service url
    protected var geodatabaseGenerationStatusMap: MutableMap<String, GeodatabaseGenerationStatus> = mutableMapOf()

    // Feature service urls
    protected var geodatabaseServicesList: MutableList<String> = mutableListOf()

    //Overall status to track cache generation for all cityworks servers
    private var overAllGeoDatabaseGenerationStatus = GeodatabaseGenerationStatus.NotConfigured

    /**
     * Clears the feature service list and resets the geodatabase generation status flags
     */
    fun resetGeoDatabaseGenerationStatusFlag() {
        // Assigns a new map instead of clearing the old one, so a map returned earlier by
        // geodatabaseGenerationStatus keeps its old entries.
        geodatabaseGenerationStatusMap = hashMapOf()
        overAllGeoDatabaseGenerationStatus = GeodatabaseGenerationStatus.NotConfigured
        // With the list empty, the next read of geodatabaseGenerationStatus rebuilds the map from
        // the module's feature layers.
        geodatabaseServicesList.clear()
    }

    /**
     * Shows a dialog that informs that geodatabase cache generation has started
     */
    fun showCacheGenerationStartedPrompt() {
        // The prompt is only for a Cityworks classification, and it is shown only while at least
        // one service is InProgress.
        val classification = DomainItemClassification.get(State.getInstance().getCurrentClassificationId())
        if (classification != null && classification.isCityworksClassification) {
            val isGeodatabaseGenerating = geodatabaseGenerationStatusMap.values.any { it == GeodatabaseGenerationStatus.InProgress }

            if (isGeodatabaseGenerating) {
                // The dialog has no OK button; it closes through the dismiss button or by being
                // cancelled.
                BaseUiUtils.getInstance().show(DialogArgs<Any>("", getText(R.string.offline_geodatabase_cache_generation_started_prompt))
                        .setError(false)
                        .setShowOkButton(false)
                        .setCancelButtonText(getText(R.string.dismiss))
                        .setCancelable(true))
            }
        }
    }

    /**
     * Returns overall geodatabase generation status for all known cityworks servers.
     */
    val overAllGeodatabaseGenerationStatus: GeodatabaseGenerationStatus
        get() {
            // The preference is parsed again on every read, so entries written by
            // updateCityworksPreferencesAndPublishEvent are seen at once.
            val mobileMapCacheJson = PrefUtils.getLocalInstance().getStringPref(State.UserSpecificPrefs.pk_last_update_check_for_cityworks_map_cache.name, null)
            val mapCachePrefList = mutableListOf<CityworksMapCacheConfig>()
            if (mobileMapCacheJson != null) {
                mapCachePrefList.addAll(JsonUtils.getSharedObjectMapper().readValue(mobileMapCacheJson, CityworksMapCacheConfigList::class.java))
            }

            // NotConfigured only when there are no tracked urls and no stored cache records.
            // Otherwise InProgress wins over Failed, which wins over Generated. For example {a:
            // Failed, b: InProgress} gives InProgress. An empty map with stored records, or
            // entries that are only NotConfigured, gives Generated.
            overAllGeoDatabaseGenerationStatus = if (geodatabaseServicesList.isEmpty() && mapCachePrefList.isEmpty()) {
                GeodatabaseGenerationStatus.NotConfigured
            } else if (geodatabaseGenerationStatusMap.values.any { it == GeodatabaseGenerationStatus.InProgress }) {
                GeodatabaseGenerationStatus.InProgress
            } else if (geodatabaseGenerationStatusMap.values.any { it == GeodatabaseGenerationStatus.Failed }) {
                GeodatabaseGenerationStatus.Failed
            } else {
                GeodatabaseGenerationStatus.Generated
            }
            return overAllGeoDatabaseGenerationStatus
        }

    /**
     * It will return each server geodatabase generation status
     */
    val geodatabaseGenerationStatus: Map<String, GeodatabaseGenerationStatus>
        get() {
            val mobileMapCacheJson = PrefUtils.getLocalInstance().getStringPref(State.UserSpecificPrefs.pk_last_update_check_for_cityworks_map_cache.name, null)
            val mapCachePrefList = mutableListOf<CityworksMapCacheConfig>()
            if (mobileMapCacheJson != null) {
                mapCachePrefList.addAll(JsonUtils.getSharedObjectMapper().readValue(mobileMapCacheJson, CityworksMapCacheConfigList::class.java))
            }
            // Nothing in this class adds to geodatabaseServicesList, so while it stays empty every
            // read reclassifies all urls.
            if (geodatabaseServicesList.isEmpty()) {
                val cityworksModule = CityworksConfig.findCityworksModule()
                // -1 is used as the module id when no Cityworks module is found.
                val cityworksApplicationId = cityworksModule?.id ?: -1L

                val moduleMapLayers = ConfigData.getMapLayersByModuleId(cityworksApplicationId);
                // Only ArcGISFeatureLayer layers are used, with the type compared
                // case-insensitively, and distinct() makes a url shared by several layers get one
                // entry.
                moduleMapLayers.filter { it.mapLayer.layerType.equals("ArcGISFeatureLayer", ignoreCase = true) }.map { it.mapLayer.serviceUrl }
                        .distinct().forEach { serviceUrl ->
                            val filename = Artifact.getFileName(ArtifactType.Type.ArcgisMobileReplica, serviceUrl, null)
                            // A service counts as cached when its replica artifact file name
                            // matches the name of a stored cache record.
                            val featureServiceExists = mapCachePrefList.any { it.name == filename }

                            if (featureServiceExists) {
                                // Overwrites any earlier status for the url, including InProgress
                                // or Failed.
                                geodatabaseGenerationStatusMap[serviceUrl] = GeodatabaseGenerationStatus.Generated
                            } else {
                                geodatabaseGenerationStatusMap[serviceUrl] = GeodatabaseGenerationStatus.NotConfigured
                            }
                        }
            }
            // Returns the live mutable map itself, not a copy.
            return geodatabaseGenerationStatusMap
        }

    /**
     * It validates each feature service whether cache exists as part of Unity app and generates cache if cache does not exist
     */
    open fun initiateGeodatabaseGeneration(mapServiceList: List<String>): SimpleTaskResult? {
        val featureServices: MutableList<String> = mutableListOf()
        mapServiceList.filterTo(featureServices) {
            // This is a case-sensitive substring test, so any url containing MapServer is skipped.
            !it.contains("MapServer")
        }
        val featureServiceList = featureServices.filter {
            // A service is skipped only when both the cache and the bundled artifact exist; either
            // one alone still queues generation.
            val isFeatureMapCacheAvailable = GeodatabaseCache.getInstance<Any, Any, Any, GeodatabaseWrapper<Any, Any, Any>>().isCached(it)
            val artifact = Artifact.findByTypeAndName(ArtifactType.Type.ArcgisMobileReplica, it)

            if (isFeatureMapCacheAvailable && artifact != null) {
                LogUtils.i("Artifact available as part of Unity app $it")
                // Returning false removes the url from the list passed to generateGeodatabase.
                geodatabaseGenerationStatusMap[it] = GeodatabaseGenerationStatus.Generated
                false
            } else {
                true
            }
        }

        // Whatever generateGeodatabase returns is ignored; this method always returns SUCCESS.
        generateGeodatabase(featureServiceList)
        return SimpleTaskResult.SUCCESS
    }

    /**
     * Geodatabase generation method; the base implementation does nothing
     */
    open fun generateGeodatabase(featureServiceList: List<String>): SimpleTaskResult? {
        return SimpleTaskResult.SUCCESS
    }

    /**
     * It will cancel geodatabase generation tasks and resets the GeoDb generation status flag
     */
    open fun cancelTasks() {
        resetGeoDatabaseGenerationStatusFlag()
    }

    //Validate the retrieved geodabatase preferences with expiry date and update the map cache configuration
    fun shouldCheckForMobileMapCacheRefresh(featureServiceUrl: String, fileNameWithPath: String): Boolean {
        // The global parameter gives the refresh interval in days.
        val globalParam = ConfigData.getGlobalParameter(false, null, "CITYWORKS_MOBILE_MAP_CACHE_REFRESH_INTERVAL")
        var updateInterval = 5L //Default 5 days

        if (globalParam?.`val` == null) {
            LogUtils.i("GlobalParameter CITYWORKS_MOBILE_MAP_CACHE_REFRESH_INTERVAL not available. Using default Interval of 5 days")
        } else {
            // A value that is not numeric makes toLong throw NumberFormatException.
            updateInterval = globalParam.`val`.toLong()
        }
        // Converts days to minutes: the default 5 becomes 5 × 1440 = 7200.
        updateInterval *= 24 * 60 //Interval in Minutes

        val mobileMapCachePrefJson = PrefUtils.getLocalInstance().getStringPref(State.UserSpecificPrefs.pk_last_update_check_for_cityworks_map_cache.name, null)
        var mapCacheConfigList: CityworksMapCacheConfigList? = null
        if (mobileMapCachePrefJson != null) {
            mapCacheConfigList = JsonUtils.getSharedObjectMapper().readValue(mobileMapCachePrefJson, CityworksMapCacheConfigList::class.java)
        }
        var shouldUpdateMobileMapCache = true

        mapCacheConfigList?.let { mapCacheConfig ->
            val name = fileNameWithPath.substringAfterLast("/")

            mapCacheConfig.find { it.name == name }?.let {
                // Age in minutes from milliseconds. A record from 2 days ago gives 2880, which is
                // below 7200, so no refresh is needed.
                val diffInMinutes = (Date().time - it.lastUpdatedDate.time) / 1000 / 60
                if (diffInMinutes < updateInterval) {
                    LogUtils.i("Not generating mobilemap cache  for file $name.")
                    shouldUpdateMobileMapCache = false
                }
            }
        }

        // A recent record is overruled if the cache file is missing on disk, so a deleted file is
        // generated again.
        if (!shouldUpdateMobileMapCache) {
            val file = File(fileNameWithPath)
            shouldUpdateMobileMapCache = !file.exists()
            if (!file.exists()) {
                LogUtils.i("Cityworks cache preference data for file $fileNameWithPath is available. but file does not exists in the path. Generating geodb again")
            }
        }
        // Runs on every call: layers are set online when the cache will be regenerated and offline
        // when the existing cache is kept.
        updateMapConfigurations(featureServiceUrl, shouldUpdateMobileMapCache)
        return shouldUpdateMobileMapCache
    }

    //update the online status of the map layers of the feature service as per the argument isOnline
    fun updateMapConfigurations(featureServiceUrl: String, isOnline: Boolean) {
        updateMapLayersForMapServiceUrl(featureServiceUrl, isOnline)
    }

    //update the map cache config preference with name and date and publishes GenerateGeodatabaseCompleteEvent
    fun updateCityworksPreferencesAndPublishEvent(featureServiceUrl: String, fileName: String) {
        val mobileMapCacheJson = PrefUtils.getLocalInstance().getStringPref(State.UserSpecificPrefs.pk_last_update_check_for_cityworks_map_cache.name, null)
        val mapCachePrefList = mutableListOf<CityworksMapCacheConfig>()
        if (mobileMapCacheJson != null) {
            mapCachePrefList.addAll(JsonUtils.getSharedObjectMapper().readValue(mobileMapCacheJson, CityworksMapCacheConfigList::class.java))
        }

        val mapCachePrefMutableList = mutableListOf<CityworksMapCacheConfig>()
        // The parsed records are copied into a new list before the matching record is updated or a
        // new one is added.
        mapCachePrefMutableList.addAll(mapCachePrefList)

        // Only the first record with this name gets the new date; if there is none, a new record
        // is appended.
        val mapConfig = mapCachePrefMutableList.find { it.name == fileName }
        if (mapConfig != null) {
            mapConfig.lastUpdatedDate = Date()
        } else {
            val newMapConfig = CityworksMapCacheConfig(fileName, Date())
            mapCachePrefMutableList.add(newMapConfig)
        }

        // Written as a plain JSON array, which is then read back as CityworksMapCacheConfigList by
        // the other methods.
        val jsonString = JsonUtils.getSharedObjectMapper().writeValueAsString(mapCachePrefMutableList)
        PrefUtils.getLocalInstance().setStringPref(State.UserSpecificPrefs.pk_last_update_check_for_cityworks_map_cache.name, jsonString)

        // Overwrites any earlier status for this url, including Failed.
        geodatabaseGenerationStatusMap[featureServiceUrl] = GeodatabaseGenerationStatus.Generated
        ConfigData.moduleMapLayerSelections.clear()
        // A sticky post, so subscribers that register later still receive the most recent
        // completion event.
        EventBus.getDefault().postSticky(GenerateGeodatabaseCompleteEvent(featureServiceUrl))
    }

    //update the online status of related map layers for the featureservice
    private fun updateMapLayersForMapServiceUrl(url: String, isOnline: Boolean) {
        // Does nothing when no service matches the url or the service has no map layers.
        val service = MapService.findByUrl(url, false)

        if (service != null) {
            val mapLayers = ConfigData.queryAllMapLayerIdsForMapService(false, service.id)
            if (mapLayers.isNotEmpty()) {
                val contentValues = ContentValues()
                contentValues.put(MapLayerTable.MapLayerColumn.ONLINE.toString(), isOnline)

                // Builds an IN clause with one placeholder per layer id; the selection args come
                // from the same list, so their counts match.
                val where = MapLayerTable.MapLayerColumn._ID.toString() + " IN (" + DbUtils.getWhereTokens(mapLayers.size) + ")"
                val selectionArgs = DbUtils.getSelectionArgs(mapLayers)
                MapLayerTable.TABLE.update(false, where, selectionArgs, contentValues)
            }
        }
    }

    //update the geodatabase generation status flag as failed for the featureService
    fun updateGeodatabaseStatusToFailed(featureServiceUrl: String) {
        // Failed makes the overall status Failed unless some other service is still InProgress.
        geodatabaseGenerationStatusMap[featureServiceUrl] = GeodatabaseGenerationStatus.Failed
    }

    companion object {
        // Can only be set once
        @JvmStatic
        var instance: GenerateGeodatabase? = null
            set(value) {
                // Later assignments, including null, are ignored, so the first instance set stays
                // for the rest of the process.
                if (field == null) {
                    field = value
                }
            }
    }
}
