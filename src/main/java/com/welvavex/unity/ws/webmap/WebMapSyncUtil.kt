/*
 * Turns web map layer descriptions into local map service, map layer and layer selection records,
 * and writes them to the configuration database chosen by the tempdb flag. Both public entry
 * points feed createLayerForWebMapLayers. createInternalLayersForWebMap passes it feature layers
 * and tables, flattening group layers first. createBaseMapLayersForWebMap passes it base map
 * layers parsed from web map JSON. That method builds every record in in-memory maps, reusing ids
 * of existing rows found by URL or web map layer id, or drawing new ones from Sequence, then
 * writes services, layers and selections in that order inside one callInTransaction block.
 */
package com.welvavex.unity.ws.webmap

import com.welvavex.common.model.global.DeviceUsers
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.BaseAgoUtils
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DeviceGlobalData
import com.welvavex.unity.db.config.sql.MapLayerSelectionTable
import com.welvavex.unity.db.config.sql.MapLayerTable
import com.welvavex.unity.db.config.sql.MapServiceTable
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.common.MapLayerSelection
import com.welvavex.unity.model.common.MapService
import com.welvavex.unity.model.common.WebMapLayer
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.Tuple
import com.welvavex.unity.ws.TaskFactory
import com.welvavex.util.android.JsonUtils
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.TaskResultStore
import com.welvavex.util.android.ws.WebServiceException
import com.welvavex.util.arcgis.GeodatabaseCache
import com.welvavex.util.arcgis.GeodatabaseWrapper

object WebMapSyncUtil {
    fun createInternalLayersForWebMap(applicationId: Long,
                                      layersList: List<WebMapLayer>, userId: Long, tempdb: Boolean): Boolean {
        var success = true
        try {

            val mutableLayerList = arrayListOf<WebMapLayer>()
            layersList.forEach {
                when {
                    // A group contributes only its direct children, added without checking their
                    // type, so nested groups or other child types pass through unfiltered.
                    it.layerType.equals("GroupLayer") -> {
                        it.layers?.let { it1 -> mutableLayerList.addAll(it1) }
                    }
                    it.layerType.equals("ArcGISFeatureLayer") || it.layerType.equals("ArcGISTable") -> {
                        mutableLayerList.add(it)
                    }
                    else -> {
                        //skip all other layer types
                    }
                }
            }
            // The returned layer map is discarded here; ASSET type means each URL is cut back to
            // its service URL and each layer is checked against the geodatabase cache.
            createLayerForWebMapLayers(mutableLayerList, applicationId, MapLayer.MapLayerType.ASSET, userId, tempdb)
            // Reached only when the layer write finished without throwing; any earlier exception
            // skips this clear.
            ConfigData.moduleMapLayerSelections.clear()

        } catch (e: Exception) {
            // Any exception, including one thrown by insertOrThrow inside the transaction, is
            // logged and turned into a false result instead of propagating.
            LogUtils.e("Exception in creating layers for webmap ${e.message}")
            success = false
        }
        return success
    }

    private fun createLayerForWebMapLayers(layersList: List<WebMapLayer>,
                                           applicationId: Long, layerType: MapLayer.MapLayerType, userId: Long?, tempdb: Boolean): HashMap<String, MapLayer> {
        val mapLayersMap: HashMap<String, MapLayer> = HashMap()
        val mapServicesMap: HashMap<String, MapService> = HashMap()
        val mapLayerSelectionsMap: HashMap<Tuple<*, *, *>, MapLayerSelection> = HashMap()
        // Evaluated once per call; for Cityworks applications every created selection gets
        // isSearchSelected false, otherwise true.
        val isCityworksApp = ConfigData.isCityworksApplication(tempdb,applicationId)

        layersList.forEachIndexed { index, webMapLayer ->
            val serviceUrl =
                    if (layerType != MapLayer.MapLayerType.Base) {
                        // Non-base URLs lose their last path segment, so ".../FeatureServer/3"
                        // gives the service URL ".../FeatureServer"; base layer URLs are kept
                        // whole.
                        webMapLayer.url?.let { server -> server.substring(0, server.lastIndexOf("/")) }}
                    else {webMapLayer.url}

            // Layers without a URL create no records, but index still counts them, so sortOrder
            // values can have gaps.
            if (serviceUrl != null) {
                // A second layer with the same service URL builds a new MapService that replaces
                // the map entry but keeps the earlier entry's id.
                val mapService = createMapService(serviceUrl, mapServicesMap)
                val layerIndex = webMapLayer.url?.let { getLayerIndexFromUrl(it) }
                val mapLayer = createMapLayer(mapService, webMapLayer, mapLayersMap)
                mapLayer.layerIndex = layerIndex
                mapLayer.layerType = if (layerType == MapLayer.MapLayerType.Base) "Base" else webMapLayer.layerType
                mapLayer.sortOrder = index

                // The key is the web map layer id plus application id, so two layers sharing a web
                // map layer id end up sharing and overwriting one selection.
                val tuple = Tuple(mapLayer.webMapLayerId, null, applicationId)
                val mapLayerSelection = mapLayerSelectionsMap[tuple] ?: MapLayerSelection.create()
                // Returns -1 when no stored selection exists for this layer id; the transaction
                // below uses that sentinel to choose insert over update.
                mapLayerSelection.id = obtainNewMapLayerSelectionId(mapLayer, applicationId)
                mapLayerSelection.version = 0
                mapLayerSelection.isActive = true
                mapLayerSelection.applicationId = applicationId
                mapLayerSelection.mapLayer = mapLayer
                mapLayerSelection.layerDefinitionJson = null
                mapLayerSelection.isChildAsset = false
                mapLayerSelection.isSearchable = true
                mapLayerSelection.isSearchSelected = !isCityworksApp
                mapLayerSelection.isSelected = true
                mapLayerSelection.downloadInterval = Long.MAX_VALUE
                mapLayerSelection.opacity = webMapLayer.opacity
                mapLayerSelection.description = webMapLayer.title
                mapLayerSelection.extent = null
                mapLayerSelection.recorderType = "Default"
                mapLayerSelectionsMap[tuple] = mapLayerSelection
            }
        }

        val cachedServices = HashMap<String, Boolean>()
        // Services must be inserted before the layers that reference them; any insertOrThrow
        // failure aborts the block and reaches the caller's catch.
        MapLayerTable.TABLE.callInTransaction(tempdb) {
            // insert services into the DB
            for (mapService in mapServicesMap.values) MapServiceTable.TABLE.insertOrThrow(tempdb, mapService)

            mapLayersMap.values.forEach {
                // Base, feature collection and geoprocessing layers skip the cache check and keep
                // the isOnline value of true set by createMapLayer.
                if (it.mapLayerType != MapLayer.MapLayerType.Base
                        && it.mapLayerType != MapLayer.MapLayerType.FeatureCollection
                        && it.mapLayerType != MapLayer.MapLayerType.GeoprocessingService) {

                    // A cached geodatabase for the service URL marks the layer offline before it
                    // is inserted.
                    val isFeaturedLayerCached = GeodatabaseCache.getInstance<Any, Any, Any, GeodatabaseWrapper<Any, Any, Any>>().isCached(it.mapService.restUrl)
                    if (isFeaturedLayerCached) {
                        it.isOnline = false
                    }

                    cachedServices[it.mapService.restUrl] = isFeaturedLayerCached
                }

                MapLayerTable.TABLE.insertOrThrow(tempdb, it)
            }

            mapLayerSelectionsMap.values.forEach {

                if (it.id == -1L) {
                    // Add new Layer Selection if it was not existing before
                    it.id = Sequence.getNextVal()
                    MapLayerSelectionTable.TABLE.insertOrThrow(tempdb, it)
                } else {
                    // Persist the layer selection
                    val updatedRows = MapLayerSelectionTable.TABLE.update(tempdb, "id = ?", arrayOf("${it.id}"),
                            MapLayerSelectionTable.TABLE.setItem(it))
                    if (updatedRows == 0) {
                        // insert if not found
                        MapLayerSelectionTable.TABLE.insertOrThrow(tempdb, it)
                    }
                }

                // Matches the selection back to its source web map layer by id, scanning the whole
                // input list for each selection.
                val webMapLayer = layersList.firstOrNull { webMapLayer -> webMapLayer.id == it.mapLayer.webMapLayerId }
                // The base map path passes a null userId, so only asset layers get per-user
                // preferences.
                if (userId != null && webMapLayer != null) {
                    // add and save the mark map layer preference for every mapLayerSelection
                    val prefName = "PREF_LAYER_SELECTION_PREFIX${it.id}"
                    // Both preferences are keyed by the selection id and store the layer's
                    // visibility as text, so the searchable flag starts equal to visibility.
                    ConfigData.insertOrUpdateUserPreference(userId, applicationId, prefName, webMapLayer.visibility.toString())

                    // add and save the set searchable layer preference for every mapLayerSelection
                    val searchablePrefName = "PREF_LAYER_SEARCHABLE_PREFIX${it.id}"
                    ConfigData.insertOrUpdateUserPreference(userId, applicationId, searchablePrefName, webMapLayer.visibility.toString())
                }
            }
        }
        return mapLayersMap
    }

    /**
     * Looks up a stored selection with the flag false first, then true, and returns the first id
     * found or -1; mapLayer.id is the id createMapLayer just assigned.
     */
    private fun obtainNewMapLayerSelectionId(mapLayer: MapLayer, applicationId: Long):Long {
        var mapLayerSelection = MapLayerSelection.queryByMapLayerIdAndModuleId(mapLayer.id, applicationId, false)
        if (mapLayerSelection == null) {
            mapLayerSelection = MapLayerSelection.queryByMapLayerIdAndModuleId(mapLayer.id, applicationId, true)
        }
        return if (mapLayerSelection != null) {
            mapLayerSelection.id!!
        } else
            -1
    }

    /**
     * An entry already in the in-memory map wins. Otherwise the first service stored under that
     * URL is used, queried with the flag true and then false, and a new sequence value is taken
     * only if both queries find nothing.
     */
    private fun obtainNewMapServiceId(tempMapService: MapService?, serviceUrl: String): Long
    {
        var newId: Long? =null
        if(tempMapService == null){
            val listOfExistingOnlineMapServices = ConfigData.queryMapServiceByRestURL(true, serviceUrl)
            if (listOfExistingOnlineMapServices.size > 0) {
                newId = listOfExistingOnlineMapServices[0].id
            }
            if(newId == null){
                val listOfExistingOfflineMapServices = ConfigData.queryMapServiceByRestURL(false, serviceUrl)
                if (listOfExistingOfflineMapServices.size > 0) {
                    newId = listOfExistingOfflineMapServices[0].id
                }
            }
        }
        else
        {
            newId = tempMapService.id
        }
        if(newId == null)
        {
            newId = Sequence.getNextVal()
        }
        return newId
    }

    private fun createMapService(serviceUrl: String, mapServicesMap: HashMap<String, MapService>): MapService {
        val mapService = MapService()
        mapService.restUrl = serviceUrl
        mapService.id = obtainNewMapServiceId(mapServicesMap[serviceUrl], serviceUrl)
        mapService.version = 0
        mapService.isActive = true
        mapServicesMap[serviceUrl] = mapService
        return mapService
    }

    /**
     * For a layer not yet in the map, an existing id stored for the web map layer id is tried
     * first, querying with the flag true then false.
     */
    private fun obtainNewMapLayerId(tempMapLayer: MapLayer?, webMapLayer: WebMapLayer): Long {
        var newId: Long? =null
        if(tempMapLayer == null){
            newId =  ConfigData.queryMapLayerIdForWebMapLayerId(true, webMapLayer.id)
            if(newId == null) {
                newId = ConfigData.queryMapLayerIdForWebMapLayerId(false, webMapLayer.id)
            }
            //search web map url
            val layerIndex = webMapLayer.url?.let { getLayerIndexFromUrl(it) }
            // A URL without a numeric suffix, typical of base layers, means the first stored layer
            // of a service with the same full URL replaces any id found above. Here the flag order
            // is false then true.
            if(layerIndex == null)
            {
                //no layer index in the url, so look up an existing layer of the same service instead
                var existingBaseMapLayerId: Long? = null
                var isTempService = false
                val listExistingBaseMapServices = ConfigData.queryMapServiceByRestURL(false, webMapLayer.url)
                var existingBaseMapServiceId: Long? = if (listExistingBaseMapServices.size > 0) {
                    listExistingBaseMapServices[0].id
                }else null

                if(existingBaseMapServiceId == null){
                    // Records that the service was found only under the true flag, so the layer
                    // query below uses the same flag.
                    isTempService = true
                    val listExistingBaseMapServices = ConfigData.queryMapServiceByRestURL(true, webMapLayer.url)
                    existingBaseMapServiceId = if (listExistingBaseMapServices.size > 0) {
                        listExistingBaseMapServices[0].id
                    }else null
                }

                if (existingBaseMapServiceId != null) {
                    val listOfExistingOffineMapLayers = ConfigData.queryAllMapLayerIdsForMapService(isTempService, existingBaseMapServiceId)
                    existingBaseMapLayerId = if (listOfExistingOffineMapLayers.size > 0) {
                        listOfExistingOffineMapLayers[0]
                    } else null
                }
                if (existingBaseMapLayerId != null) {
                    newId = existingBaseMapLayerId
                }
            }
        }
        else {
            newId = tempMapLayer.id
        }
        if(newId == null)
        {
            newId = Sequence.getNextVal()
        }
        return newId
    }

    private fun getLayerIndexFromUrl(url: String): Int? {
        // The regex keeps only the trailing digits, so ".../MapServer/12" gives "12". A URL
        // without them is returned unchanged and fails to parse, as does a number too large for
        // Int, and both give null.
        val layerIndexString = Regex(".*/([0-9]+)$").replace(url, "\$1")
        return try {
            Integer.valueOf(layerIndexString)
        } catch (nfe: NumberFormatException) {
            null
        }
    }

    private fun createMapLayer(mapService: MapService, webMapLayer: WebMapLayer, mapLayersMap: HashMap<String, MapLayer>): MapLayer {
        val mapLayer = MapLayer.create()
        // Reuses the id of a layer already built for the same web map layer id in this call.
        mapLayer.id = obtainNewMapLayerId(mapLayersMap[webMapLayer.id], webMapLayer)
        mapLayer.version = 0
        mapLayer.mapService = mapService
        mapLayer.featureType = null
        mapLayer.label = webMapLayer.title
        mapLayer.isViewable = true
        // The title must be non-null here; a null title makes the cast throw, and a null id at the
        // map put below throws too.
        mapLayer.layerName = webMapLayer.title as String
        mapLayer.isWorkOrderAsset = false
        mapLayer.isOnline =  true
        mapLayer.opacity = webMapLayer.opacity
        mapLayer.webMapLayerId = webMapLayer.id
        mapLayersMap[webMapLayer.id!!] = mapLayer
        return mapLayer
    }

    suspend fun createBaseMapLayersForWebMap(webmapConfigJson: String, applicationId: Long, tempdb: Boolean): Boolean {
        var success = true

        try {
            // The JSON must contain a "baseMap" object; anything else fails the cast and is
            // reported through the catch as false.
            val configMap = JsonUtils.getSharedObjectMapper().readValue(webmapConfigJson, HashMap::class.java)
            val baseMapDetails = configMap["baseMap"] as Map<*, *>
            val baseMapLayersList: WebMapLayerList = JsonUtils.getSharedObjectMapper()
                    .convertValue(baseMapDetails["baseMapLayers"], WebMapLayerList::class.java)

            // Base type keeps each full URL as its service URL and skips the cache check; the null
            // userId disables preference writes.
            val mapLayersMap = createLayerForWebMapLayers(
                    baseMapLayersList,
                    applicationId,
                    MapLayer.MapLayerType.Base,
                    null, tempdb)

            // An organisation with a non-null description must be selected, otherwise the !!
            // throws and the method returns false.
            val selectedOrg = DeviceGlobalData.getOrganisation()!!
            val providerName = DeviceUsers.getSsoProviderNameForOrg(selectedOrg.description!!)
            val selectedSsoConfig = ConfigData.getSelectedOrganisationSsoConfig(providerName, selectedOrg)
            if (mapLayersMap.isNotEmpty()) {
                // Only viewable layers with a tiled service URL get a base map definition task;
                // the others stay as they were written.
                val mapLayers = mapLayersMap.values.filter { mapLayer -> mapLayer.isViewable && mapLayer.tiledServiceUrl != null }
                for(mapLayer : MapLayer in mapLayers)
                {
                    // The access token is appended with "&", so it joins any query string already
                    // on the tiled URL.
                    var serverURL = "${mapLayer.tiledServiceUrl}&token=${BaseAgoUtils.instance.getArcGISOnlineAccessToken()}"
                    // The token response is fetched through the selected organisation's SSO base
                    // URL, and its value authorises the definition task below.
                    val authTokenResponse = WebMapAPIService().fetchAuthTokenResponse(selectedSsoConfig.baseUrl!!, serverURL)

                    /*
                     * Extract base map definition
                     */
                    val webMapBaseMapDefinitionTask = TaskFactory.createOnlineBasemapDefinitionTask(mapLayer.tiledServiceUrl,
                            "base layer definition", State.getInstance().taskResultStore as TaskResultStore<SimpleTaskResult>?, authTokenResponse.value,
                            mapLayer, tempdb)
                    // Each task runs synchronously on this coroutine. A failed status is only
                    // logged, so the loop goes on and the method can still return true.
                    val result = webMapBaseMapDefinitionTask.runSynchronously() as SimpleTaskResult
                    if (result.status != WebServiceException.ErrorStatus.SUCCESS)
                    {
                        LogUtils.e("Failed to update base map definition for basemap --- ${mapLayer.tiledServiceUrl}")
                    }
                }
            }

        } catch (e: Exception) {
            LogUtils.e("Exception in creating layers for basemap from webmap ${e.message}")
            success = false
        }

        return success
    }
}
