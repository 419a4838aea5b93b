/*
 * Pulls the user's GIS service list from Cityworks and rebuilds the config database's map
 * services, map layers and layer selections for the Cityworks module, then refreshes layer names
 * from each service's own layer list. syncMapServiceConfiguration fetches the list, drops feature
 * layers when a web map is present, and passes the rest to a private converter. The converter
 * builds MapService, MapLayer and MapLayerSelection objects in memory, reusing ids already stored
 * for the same URL, and bulk-inserts them in one config.db transaction after clearing the module's
 * asset and base map layers. Tile packages become downloaded artifacts, and mobile-sync feature
 * services start geodatabase generation. updateCityworksMapLayerNames reads the selections already
 * stored for the module, so it has something to rename only after a sync has written them.
 */
package com.welvavex.unity.cityworks.map

import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.models.AllLayers
import com.welvavex.cityworks.api.models.GISLayer
import com.welvavex.cityworks.api.models.GISServiceType
import com.welvavex.cityworks.api.models.SimpleGisServiceInfo
import com.welvavex.common.db.DatabaseManager
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.BaseUrlHelper
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.sql.MapLayerSelectionTable
import com.welvavex.unity.db.config.sql.MapLayerTable
import com.welvavex.unity.db.config.sql.MapServiceTable
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.common.MapLayerSelection
import com.welvavex.unity.model.common.MapService
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.model.common.ModuleWebMapConfig
import com.welvavex.unity.model.config.Artifact
import com.welvavex.unity.model.config.ArtifactType
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.ws.CityworksMapCacheDownloadManager
import com.welvavex.unity.ws.TaskFactory
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.TaskResultStore
import com.welvavex.util.android.ws.WebServiceException
import com.welvavex.util.arcgis.GenerateGeodatabase

object MapServiceConfigurations {

    /**
     * Layer type strings compared against MapLayer.layerType when picking layers to rename; the
     * feature layer value is also written onto the layers created during sync.
     */
    const val ARCGIS_TABLE_TYPE_NAME = "ArcGISTable"
    const val ARCGIS_LAYER_TYPE_NAME = "ArcGISFeatureLayer"

    /**
     * Sync Cityworks Map Configurations
     *
     * @return True if a web map with mobile sync enabled was found; False otherwise
     */
    suspend fun syncMapServiceConfiguration(cityworksAPI: CityworksAPI): Boolean {
        LogUtils.i("Sync Cityworks Map Configurations...")
        val mapConfig = cityworksAPI.fetchMapServiceConfigurationForUser()
        var filteredGISServiceList = mapConfig.value
        // When any web map is present, every feature layer entry is removed, including service
        // entries, so no MapService is built for them. For example, [WEBMAP, FEATURELAYER,
        // TILEDMAP] becomes [WEBMAP, TILEDMAP].
        if (filteredGISServiceList?.any { it.serviceType == GISServiceType.WEBMAP } == true) {
            filteredGISServiceList = filteredGISServiceList.filter { it.serviceType != GISServiceType.FEATURELAYER }
        }
        // A null list from the API returns false without touching the database.
        return filteredGISServiceList?.let { convertSimpleGISServiceInfoToMapService(it) } ?: false
    }

    /**
     * Update MapService, MapLayer and MapLayerSelection in Config DB
     */
    private suspend fun convertSimpleGISServiceInfoToMapService(simpleGISServiceInfoList: List<SimpleGisServiceInfo>): Boolean {
        val cityworksApplication = CityworksConfig.findCityworksModule()
        // With no Cityworks module found, -1 is used as the application id for every delete and
        // row below.
        val cityworksApplicationId: Long = cityworksApplication?.id ?: -1L
        // Set to true only by a web map entry with mobileSync true, and returned as the method's
        // result.
        var taskresult = false
        val mapLayers = ArrayList<MapLayer>()
        // Keyed by service URL. Layer entries find their parent here by URL, so a service entry
        // must come before its layers in the list, or those layers are skipped without notice. A
        // repeated URL replaces the earlier entry.
        val mapServices = mutableMapOf<String, MapService>()
        val mapLayerSelections = ArrayList<MapLayerSelection>()
        val mobileSyncSupportedServices = mutableListOf<SimpleGisServiceInfo>()

        // Stored web map ids for the module are cleared only when there is something to replace
        // them with.
        if (simpleGISServiceInfoList.isNotEmpty()) {
            ModuleWebMapConfig.TABLE.delete(false, "applicationId = ?", arrayOf(cityworksApplicationId.toString()))
        }

        simpleGISServiceInfoList.forEach { simpleGISServiceInfo ->

            if (simpleGISServiceInfo.serviceType == GISServiceType.WEBMAP) {
                val moduleWebMapConfig = ModuleWebMapConfig()
                moduleWebMapConfig.applicationId = cityworksApplicationId
                moduleWebMapConfig.webMapId = simpleGISServiceInfo.service
                ModuleWebMapConfig.TABLE.insert(false, moduleWebMapConfig)
                if (simpleGISServiceInfo.mobileSync == true) {
                    // This clear runs again unconditionally after the loop, before the new layers
                    // are inserted.
                    ConfigData.deleteAssetAndBaseMapLayersForCityworks(false, cityworksApplicationId)
                    taskresult = true
                }
                // A web map entry produces no service, layer or selection.
                return@forEach
            }

            if (simpleGISServiceInfo.serviceType == GISServiceType.FEATURELAYER) {
                // An entry with definitionId 0 is treated as a layer whose URL ends in a layer
                // index; any other value is treated as a service. For example,
                // ".../FeatureServer/3" gives the parent ".../FeatureServer" and layerIndex "3". A
                // non-numeric last segment makes toInt throw.
                if (simpleGISServiceInfo.definitionId == 0) {
                    val serviceUrl = simpleGISServiceInfo.service!!
                    val index = serviceUrl.lastIndexOf("/")
                    if (index != -1) {
                        val mapServiceUrl = serviceUrl.substring(0, index)
                        val mapServiceValue = mapServices[mapServiceUrl]
                        if (mapServiceValue != null) {
                            // Reuses the id of a layer already stored for this URL so existing
                            // references keep pointing at it; otherwise a new sequence value is
                            // drawn.
                            val queryMapLayerId = ConfigData.queryMapLayerIdForURL(false, simpleGISServiceInfo.service)
                            val mapLayerId: Long = queryMapLayerId?.firstOrNull()?.id
                                ?: Sequence.getNextVal()
                            val layerIndex = serviceUrl.substringAfterLast("/")
                            val mapLayer = MapLayer.create()
                            mapLayer.id = mapLayerId
                            mapLayer.setVersion(0L)
                            mapLayer.setMapService(mapServiceValue)
                            mapLayer.setFeatureType(null)
                            mapLayer.setLabel(simpleGISServiceInfo.serviceName)
                            mapLayer.setViewable(true)
                            mapLayer.layerIndex = layerIndex.toInt()
                            mapLayer.setLayerName(simpleGISServiceInfo.serviceName as String)
                            mapLayer.setWorkOrderAsset(false)
                            mapLayer.setOnline(true)
                            mapLayer.setOpacity(1f)
                            mapLayer.setLayerType(ARCGIS_LAYER_TYPE_NAME)
                            mapLayers.add(mapLayer)

                            val mapLayerSelection = MapLayerSelection.create()
                            // The selection id is looked up with the flag false, then with true,
                            // and only if both find nothing is a new sequence value drawn.
                            val availableMapLayerSelectionId = MapLayerSelection.queryByMapLayerIdAndModuleId(mapLayer.id, cityworksApplicationId, false)?.id
                            mapLayerSelection.id = availableMapLayerSelectionId
                                ?: (MapLayerSelection.queryByMapLayerIdAndModuleId(mapLayer.id, cityworksApplicationId, true)?.id
                                    ?: Sequence.getNextVal())
                            mapLayerSelection.setVersion(0L)
                            mapLayerSelection.setActive(true)
                            mapLayerSelection.setApplicationId(cityworksApplicationId)
                            mapLayerSelection.setMapLayer(mapLayer)
                            mapLayerSelection.setLayerDefinitionJson(null)
                            mapLayerSelection.setChildAsset(false)
                            mapLayerSelection.setSearchable(true)
                            mapLayerSelection.setSearchSelected(false)
                            mapLayerSelection.setSelected(true)
                            // Long.MAX_VALUE as the download interval means the interval never
                            // elapses in practice.
                            mapLayerSelection.setDownloadInterval(Long.MAX_VALUE)
                            mapLayerSelection.setOpacity(1f)
                            mapLayerSelection.setDescription(mapLayer.layerName)
                            mapLayerSelection.setExtent(null)
                            mapLayerSelection.setRecorderType("Default")
                            mapLayerSelections.add(mapLayerSelection)
                        }
                    }
                } else {
                    // Reuses the id of the service already stored under this REST URL, or draws a
                    // new one.
                    val queryMapService = ConfigData.queryMapServiceByRestURL(false, simpleGISServiceInfo.service)
                    val mapServiceId: Long? = if (queryMapService.size > 0) queryMapService[0].getId() else Sequence.getNextVal()

                    val mapService = MapService()
                    mapService.setRestUrl(simpleGISServiceInfo.service)
                    mapService.id = mapServiceId
                    mapService.setVersion(0L)
                    mapService.setActive(true)
                    mapService.setIdpEnabled(true)
                    mapService.setSecured(true)
                    mapServices[simpleGISServiceInfo.service!!] = mapService
                    // Only feature services with mobileSync true are queued for geodatabase
                    // generation after the inserts.
                    if (simpleGISServiceInfo.mobileSync == true) {
                        LogUtils.i("geodatabse generation during sync")
                        mobileSyncSupportedServices.add(simpleGISServiceInfo)
                    }
                }
            } else if (simpleGISServiceInfo.serviceType == GISServiceType.TILEDMAP) {
                // A tiled map yields its own service, one base layer and one selection, built like
                // the feature layer path but with the Base type and no layer index.
                val queryMapService = ConfigData.queryMapServiceByRestURL(false, simpleGISServiceInfo.service)
                val mapServiceId: Long? = if (queryMapService.size > 0) queryMapService[0].getId() else Sequence.getNextVal()
                val mapService = MapService()
                mapService.setRestUrl(simpleGISServiceInfo.service)
                mapService.id = mapServiceId
                mapService.setVersion(0L)
                mapService.setActive(true)
                mapServices[simpleGISServiceInfo.service!!] = mapService
                val queryMapLayerId = ConfigData.queryBaseMapLayerIdForURL(false, simpleGISServiceInfo.service)
                val mapLayerId: Long = queryMapLayerId?.firstOrNull()?.id
                    ?: Sequence.getNextVal()
                val mapLayer = MapLayer.create()
                mapLayer.id = mapLayerId
                mapLayer.setVersion(0L)
                mapLayer.setMapService(mapService)
                mapLayer.setFeatureType(null)
                mapLayer.setLabel(simpleGISServiceInfo.serviceName)
                mapLayer.setViewable(true)
                mapLayer.setLayerName(simpleGISServiceInfo.serviceName as String)
                mapLayer.setWorkOrderAsset(false)
                mapLayer.setOnline(true)
                mapLayer.setOpacity(1f)
                mapLayer.setLayerType(MapLayer.MapLayerType.Base.name)
                mapLayers.add(mapLayer)

                val mapLayerSelection = MapLayerSelection.create()
                val availableMapLayerSelectionId = MapLayerSelection.queryByMapLayerIdAndModuleId(mapLayer.id, cityworksApplicationId, false)?.id
                mapLayerSelection.id = availableMapLayerSelectionId
                    ?: (MapLayerSelection.queryByMapLayerIdAndModuleId(mapLayer.id, cityworksApplicationId, true)?.id
                        ?: Sequence.getNextVal())
                mapLayerSelection.setVersion(0L)
                mapLayerSelection.setActive(true)
                mapLayerSelection.setApplicationId(cityworksApplicationId)
                mapLayerSelection.setMapLayer(mapLayer)
                mapLayerSelection.setLayerDefinitionJson(null)
                mapLayerSelection.setChildAsset(false)
                mapLayerSelection.setSearchable(true)
                mapLayerSelection.setSearchSelected(false)
                mapLayerSelection.setSelected(true)
                mapLayerSelection.setDownloadInterval(Long.MAX_VALUE)
                mapLayerSelection.setOpacity(1f)
                mapLayerSelection.setDescription(mapLayer.layerName)
                mapLayerSelection.setExtent(null)
                mapLayerSelection.setRecorderType("Default")
                mapLayerSelections.add(mapLayerSelection)

                // Get the definition for the base map
                val availableFilterDefinitionTask = TaskFactory.createOnlineBasemapDefinitionTask(
                    mapService.restUrl,
                    "base layer definition",
                    State.getInstance().taskResultStore as TaskResultStore<SimpleTaskResult>,
                    null,
                    mapLayer,
                    false
                )
                // Runs on the calling coroutine's thread. A failure is only logged, and the layer
                // and selection are still saved.
                val result = availableFilterDefinitionTask.runSynchronously() as SimpleTaskResult
                if (result.status != WebServiceException.ErrorStatus.SUCCESS) {
                    LogUtils.e("Failed to update base map definition for basemap --- ${mapService.restUrl}")
                }
            } else if(simpleGISServiceInfo.serviceType == GISServiceType.TILEPACKAGE) {
                // A tile package becomes a BasemapCache artifact that downloads automatically on
                // both Wi-Fi and mobile.
                val downloadArtifact = Artifact()
                downloadArtifact.id = Sequence.getNextVal()
                downloadArtifact.name = simpleGISServiceInfo.serviceName
                downloadArtifact.description = simpleGISServiceInfo.serviceName
                downloadArtifact.type = ArtifactType(ArtifactType.Type.BasemapCache)
                downloadArtifact.wifi = Artifact.DownloadType.auto.toString()
                downloadArtifact.mobile = Artifact.DownloadType.auto.toString()
                downloadArtifact.isExternal = false
                downloadArtifact.version = 1
                downloadArtifact.releaseVersion = "1.0"
                downloadArtifact.isActive = true
                downloadArtifact.url = BaseUrlHelper.getBaseUrl() + "services/Gis/MapService/DownloadMobileMapCache"

                // Artifacts are matched by name. An existing one keeps its stored fields and only
                // lends its id to the in-memory copy used for the download.
                val existingArtifacts = ( Artifact.TABLE.query(false,
                    "name = ? ", arrayOf(downloadArtifact.name)) as Collection<*>? )
                val artifactDoesNotExists = existingArtifacts.isNullOrEmpty()
                if(artifactDoesNotExists) {
                    Artifact.TABLE.insert(false, downloadArtifact)
                } else {
                    (existingArtifacts?.firstOrNull() as Artifact?)?.let { downloadArtifact.id = it.id }
                }
                // Called for every tile package, whether the artifact is new or already stored.
                CityworksMapCacheDownloadManager.downloadMapCacheWithId(downloadArtifact, simpleGISServiceInfo.service!!)
            }

        }

        // Runs even when the list was empty, so an empty service list leaves the module with no
        // asset or base map layers.
        ConfigData.deleteAssetAndBaseMapLayersForCityworks(false, cityworksApplicationId)
        // The three inserts share one transaction, so selections, layers and services are written
        // together or not at all.
        DatabaseManager.getInstance().callInTransactionOnDatabases(listOf("config.db")) {
            MapLayerSelectionTable.TABLE.bulkInsert(false, mapLayerSelections)
            MapLayerTable.TABLE.bulkInsert(false, mapLayers)
            MapServiceTable.TABLE.bulkInsert(false, mapServices.values)
        }
        // Entries without a service URL are dropped. Only feature services can be in this list,
        // since only that path adds to it.
        val geodatabaseList = mobileSyncSupportedServices.filter { it.serviceType == GISServiceType.FEATURELAYER }.mapNotNull { it.service }
        if (geodatabaseList.isNotEmpty()) {
            val generateGeodatabase = GenerateGeodatabase.instance
            // If no GenerateGeodatabase instance exists, generation is skipped silently.
            generateGeodatabase?.initiateGeodatabaseGeneration(geodatabaseList)
        }
        return taskresult
    }

    /**
     * Renames stored ArcGIS feature and table layers using the layer list fetched from each map
     * service, matching layers by layerIndex, then writes the changed layers back.
     */
    suspend fun updateCityworksMapLayerNames(cityworksAPI: CityworksAPI) {
        val cityworksApplication = CityworksConfig.findCityworksModule()
        val cityworksApplicationId: Long = cityworksApplication?.id ?: -1L
        val mapLayers = ArrayList<MapLayer>()
        val moduleMapLayerSelections = ConfigData.queryModuleMapLayerSelections(false, cityworksApplicationId)
        // Deep loading fills in mapLayer and its mapService, which the filter and grouping below
        // read.
        MapLayerSelection.deepLoadMapLayerSelections(false, moduleMapLayerSelections)
        var shouldUpdateMapLayer = true
        // For a web GIS module the user-facing label is kept, and only layerName is refreshed.
        if (Module.isWebGISModule(cityworksApplicationId)) {
            shouldUpdateMapLayer = false
        }
        // Grouping by service URL means one fetch per map service rather than one per layer.
        moduleMapLayerSelections.filter { it.mapLayer.layerType == ARCGIS_LAYER_TYPE_NAME || it.mapLayer.layerType == ARCGIS_TABLE_TYPE_NAME }
            .groupBy({ it.mapLayer.mapService.restUrl },
                { it.mapLayer })
            .forEach { (mapServiceUrl, mapLayers2) ->
                LogUtils.i("Downloading GISLayers for MapService $mapServiceUrl")
                val allLayers = AllLayers(service = mapServiceUrl)
                val mapServiceLayersResult = cityworksAPI.fetchMapServiceAllLayers(allLayers)
                // A failed or empty fetch gives an empty list, so no layer of that service is
                // changed.
                var gisLayers: List<GISLayer> = mapServiceLayersResult.value ?: emptyList()
                LogUtils.i("Total GISLayers Downloaded - ${gisLayers.size}. Updating the MapLayer Table")
                mapLayers2.forEach { mapLayer ->
                    gisLayers.firstOrNull { it.id == mapLayer.layerIndex }.let {
                        if (it != null) {
                            if (shouldUpdateMapLayer) {
                                mapLayer.label = it.name
                            }
                            mapLayer.layerName = it.name
                            mapLayers.add(mapLayer)
                        }
                    }
                }
            }
        if (mapLayers.isNotEmpty()) {
            MapLayerTable.TABLE.bulkInsert(false, mapLayers)
            // The cached module selections are cleared after writing, so later reads go back to
            // the database and see the new names.
            ConfigData.moduleMapLayerSelections.clear()
        }
    }

}
