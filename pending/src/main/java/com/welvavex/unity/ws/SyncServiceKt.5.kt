package com.welvavex.unity.ws

import android.content.ContentValues
import com.welvavex.common.db.DbUtils
import com.welvavex.common.model.global.DeviceUsers
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.BaseAgoUtils
import com.welvavex.unity.State
import com.welvavex.unity.data.AuthCredentials
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DeviceGlobalData
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.common.ModuleWebMapConfig
import com.welvavex.unity.ws.webmap.WebMapLayerList
import com.welvavex.unity.ws.webmap.WebMapSyncUtil
import com.welvavex.util.android.JsonUtils
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.Task
import com.welvavex.util.android.task.TaskCreateException
import com.welvavex.util.android.ws.WebServiceException
import java.util.Collections

abstract class SyncServiceKt : SyncService() {

    /**
     * Downloads the Esri auth tokens for the unique auth credentials of the map layers and stores them
     * in the auth token map.
     *
     * @param clientId The client id passed to each token task
     * @param tempDb Whether or not to use the temp database
     * @param formLayersOnly Whether to download tokens only for form layers or not
     * @return The group result of all token tasks
     */
    protected open fun downloadEsriAuthTokens(clientId: String?, tempDb: Boolean, formLayersOnly: Boolean): SimpleTaskResult? {
        // A form-layers-only call reuses tokens already fetched by an earlier run. Any other call
        // starts from an empty map, so a full download always drops earlier tokens.
        if (formLayersOnly && authTokenMap != null) {
            return SimpleTaskResult.SUCCESS
        } else {
            authTokenMap = HashMap()
        }

        val mapLayers: Set<MapLayer>
        mapLayers = if (formLayersOnly) {
            val allFormLayers = SyncService.queryAllFormMapLayers(tempDb)
            HashSet(allFormLayers.values)
        } else {
            val mapLayerList = ConfigData.queryAllMapLayers(tempDb)
            HashSet(mapLayerList)
        }

        // get unique auth credentials that need token downloaded (some layers might have same creds)
        val authCredentialSet = HashSet<AuthCredentials>()
        val cachedServices = HashMap<String, Any>()
        for (layer in mapLayers) {
            // Layers whose service is already cached or is a Unity service need no Esri token and
            // are skipped.
            val cached = isCached(cachedServices, layer.mapService.restUrl)
            val unityService = isUnityService(layer.mapService.restUrl)
            if (!cached && !unityService) {
                val authCredentials = layer.authCredentials
                if (authCredentials != null) {
                    authCredentialSet.add(authCredentials)
                }
            }
        }

        // With nothing to fetch, the result is success and the map stays empty.
        if (authCredentialSet.isEmpty()) {
            return SimpleTaskResult.SUCCESS
        }

        LogUtils.i("Launching new task to retrieve " + authCredentialSet.size + " ArcGIS auth tokens")

        val taskName = "map authentication token"
        val callbacks = HashSet<SyncService.ConfigTaskCallback>()
        // Token tasks can write at the same time, so they fill this synchronized local map. It is
        // merged into the field only after the group result is collected.
        val authTokenMap = Collections.synchronizedMap(HashMap<String, String>())


        for (authCredential in authCredentialSet) {
            LogUtils.i("Launching new task to retrieve ArcGIS auth token for $authCredential")
            val task: Task
            try {
                task = DownloadEsriAuthTokensTask(taskName, authCredential, clientId, this, authTokenMap,
                        State.getInstance().taskIdGenerator, State.getInstance().taskResultStore)
            } catch (ignore: TaskCreateException) {
                // One task that cannot be created ends the whole download with UNKNOWN, without
                // waiting for tasks already started.
                return SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN)
            }

            val callback = SyncService.ConfigTaskCallback(0)
            callbacks.add(callback)
            task.startNewTask(callback)
        }

        val result = getGroupResult(taskName, callbacks)
        // The field was reset above, so after this merge it holds only this run's tokens, plus any
        // tokens a form-only run kept.
        this.authTokenMap?.putAll(authTokenMap)
        return result
    }

    /**
     * Download the webmap combined configs for the webmap config in modules
     * using module configs.
     *
     * @param userId  The current logged in user id
     * @param tempdb To store temporarily or not
     * @return If the call succeeded or not
     * */
    private suspend fun downloadWebMapConfigForModule(userId: Long, tempdb: Boolean): SimpleTaskResult {
        var moduleWebMapConfig: ModuleWebMapConfig?
        val moduleids = ConfigData.queryModuleIdsForUser(tempdb, userId)

        val organisation = DeviceGlobalData.organisation
        // Throws if there is no organisation or it has no description.
        val ssoName: String? = DeviceUsers.getSsoProviderNameForOrg(organisation!!.description!!)
        val sSOConfig = ConfigData.getSelectedOrganisationSsoConfig(ssoName, organisation)

        for (moduleId in moduleids) {
            moduleWebMapConfig = ModuleWebMapConfig.findModuleWebMapConfigForModuleId(moduleId, tempdb)
            if (moduleWebMapConfig != null) {
                if (!State.getInstance().shouldCreateWebMapShim(moduleWebMapConfig.applicationId, tempdb)) {
                    continue
                }
                // Download the webmap config .
                val createdShimResponse = createShimForWebMapConfig(moduleWebMapConfig, null, userId, tempdb, sSOConfig.baseUrl!!)
                // These are the codes createShimForWebMapConfig returns after a token failure. The
                // remaining modules are skipped and the user is asked for input.
                if (createdShimResponse.errorCode == 498 || createdShimResponse.errorCode == 499) {
                    BaseAgoUtils.getInstance().promptUserInputNeeded(true)
                    return SimpleTaskResult.FAILURE
                }
            }
        }

        return SimpleTaskResult.SUCCESS
    }

    /**
     * Download the web map's config, create its internal and basemap layers and update
     * the module's web map config row.
     *
     * @param moduleWebMapConfig The module's web map config
     * @param timeStampAndExtentMap The value to override if default timestamp and extent if provided
     * */
    private suspend fun createShimForWebMapConfig(moduleWebMapConfig: ModuleWebMapConfig, timeStampAndExtentMap: Map<String, Any?>?, userId: Long, tempdb: Boolean, baseUrl: String): Answer<Boolean> {
        val webMapId = moduleWebMapConfig.webMapId as String

        // A failed step only clears this flag, and the later steps still run. On a token failure
        // the method returns early and the row is left unchanged.
        var createShimResponse = true
        var webMapDefaultExtent: String? = null
        var lastModified: Long? = null

        val webmapConfigResponse = downloadWebMapConfigJson(webMapId, baseUrl)

        if (webmapConfigResponse.isFailure) {
            createShimResponse = false
            if (webmapConfigResponse.errorCode == 498 || webmapConfigResponse.errorCode == 499) {
                TokenManager.didReceiveUnAuthorizedException.set(true)
                val token = "InvalidToken"
                LogUtils.e("Invalid Token --- Cannot download webmap config for webmapid $webMapId -- Logging out the user")
                return Answer(webmapConfigResponse.errorCode, token)
            } else
                LogUtils.e("Cannot download webmap config for webmapid $webMapId")
        } else {
            LogUtils.d("webmapConfigResponse --- ${webmapConfigResponse.value}")

            val ht = JsonUtils.createObjectMapper().readValue(webmapConfigResponse.value, HashMap::class.java)

            val layerList = JsonUtils.createObjectMapper().convertValue(ht["operationalLayers"], WebMapLayerList::class.java)

            val tableLayerList = JsonUtils.createObjectMapper().convertValue(ht["tables"], WebMapLayerList::class.java)
            // Tables are tagged so they can be told apart from operational layers once both are
            // merged.
            tableLayerList?.forEach { it.layerType = "ArcGISTable" }
            if(webMapLayerList == null)
                webMapLayerList = HashMap()
            // Entries are keyed by id, so later entries with the same id replace earlier ones.
            // Tables are added last and win over operational layers.
            webMapLayerList.putAll(layerList.associateBy {it.id})
            tableLayerList?.associateBy {it.id }?.let {tableLayers ->
                webMapLayerList.putAll(tableLayers)
            }

            val isInternalLayersCreated = WebMapSyncUtil.createInternalLayersForWebMap(moduleWebMapConfig.applicationId, layerList.plus(tableLayerList ?: emptyList()), userId, tempdb)

            if (!isInternalLayersCreated) {
                createShimResponse = false
                LogUtils.e("Cannot create internal layers for webmap with  webmapid $webMapId")

            }
            // Download the basemap layers and create internal layers for them
            val isBasemapLayersCreated = WebMapSyncUtil.createBaseMapLayersForWebMap(webMapConfig = webmapConfigResponse.value!!, applicationId = moduleWebMapConfig.applicationId, isTempDb = tempdb)
            if (!isBasemapLayersCreated) {
                createShimResponse = false
                LogUtils.e("Cannot create internal layers for webmap with  webmapid $webMapId")
            }


            // A caller-supplied map is used instead of fetching. If neither gives a result, extent
            // and lastModified stay null.
            val timeStampAndExtentResponse = timeStampAndExtentMap ?: getInitialExtentAndLastModifiedTimestampForWebMap(webMapId)

            if (timeStampAndExtentResponse != null) {
                webMapDefaultExtent = timeStampAndExtentResponse["extent"] as String
                lastModified = timeStampAndExtentResponse["modified"] as Long
            }
        }

        // This runs after any non-token failure too, so webMapEnabled is stored as false for that
        // application.
        val updateValue = ContentValues()
        updateValue.put("webMapEnabled", createShimResponse)
        DbUtils.put(updateValue, ModuleWebMapConfig.TABLE.getColumn("webMapDefaultExtent"), webMapDefaultExtent)
        DbUtils.put(updateValue, ModuleWebMapConfig.TABLE.getColumn("lastModified"), lastModified)
        ModuleWebMapConfig.TABLE.updateSingleItem(tempdb, "applicationId = ?", arrayOf(moduleWebMapConfig.applicationId.toString()), updateValue)

        return Answer(createShimResponse)
    }
    companion object {
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var instance: SyncServiceKt
    }
}
