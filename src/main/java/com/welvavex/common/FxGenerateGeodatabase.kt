/*
 * Builds offline mobile geodatabases from sync-enabled feature services with ArcGIS
 * GeodatabaseSyncTask. The list override decides which services need a fresh geodatabase and
 * records each status in the inherited map. It then runs the map-based overload on a background
 * coroutine held in activeJob. That overload loads a sync task per service, builds default
 * parameters without attachments and starts a generation job. Success and failure arrive later
 * through inherited update methods, not through the returned result, and cancelTasks uses
 * activeJob to stop jobs that have not started.
 */
package com.welvavex.common

import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.security.AuthenticationManager
import com.esri.arcgisruntime.security.Credential
import com.esri.arcgisruntime.tasks.geodatabase.GeodatabaseSyncTask
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.model.config.Artifact
import com.welvavex.unity.model.config.ArtifactType
import com.welvavex.unity.ui.utils.KeyringUtils
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.arcgis.GenerateGeodatabase
import com.welvavex.util.arcgis.GeodatabaseGenerationStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class FxGenerateGeodatabase : GenerateGeodatabase() {

    /**
     * Written by the launching override and cancelTasks, and read inside the parameter listeners.
     * Those listeners run after async loads finish, usually after the coroutine that set this
     * field has already completed.
     */
    var activeJob: Job? = null

    /**
     * Keys are feature service URLs and values are the local paths the geodatabases are written
     * to. Everything after loadAsync runs in listeners, so SUCCESS comes back before any
     * geodatabase exists.
     */
    fun generateGeodatabase(mapLayerInfo: Map<String, String>):SimpleTaskResult{
        mapLayerInfo.entries.forEach { entry ->
            val fs_url = entry.key
            val syncTask = GeodatabaseSyncTask(fs_url)

            // The stored credential is restored for every entry, so each sync task carries the
            // same user credential; with none stored, the task loads without one.
            val credentialJson = KeyringUtils.retrievePassword("ArcGIS-Credentials")
            if (credentialJson.isNotEmpty()) {
                val credentialCacheJson = "[${credentialJson}]"
                AuthenticationManager.CredentialCache.restoreFromJson(credentialCacheJson)
                val userSessionCredential = Credential.fromJson(credentialJson)
                syncTask.credential = userSessionCredential
            }
            syncTask.addDoneLoadingListener {
                // Only LOADED and FAILED_TO_LOAD are acted on; a failed load marks the service
                // failed.
                if (syncTask.loadStatus == LoadStatus.LOADED) {
                    // create default GenerateGeodatabaseParameters
                    val defaultParametersFuture = syncTask.createDefaultGenerateGeodatabaseParametersAsync(syncTask.featureServiceInfo?.fullExtent)

                    // The parameters are requested before this check, but a service that is not
                    // sync enabled never uses them and is marked failed right away.
                    if (syncTask.featureServiceInfo?.isSyncEnabled == true) {
                        LogUtils.i("sync task enabled for feature service ${syncTask.featureServiceInfo?.url}")
                        defaultParametersFuture.addDoneListener {
                            try {
                                // get GenerateGeodatabaseParameters from the future
                                val generateGeodatabaseParameters = defaultParametersFuture.get()
                                // update the default parameters to reflect whether to
                                // return feature attachments
                                generateGeodatabaseParameters.returnAttachments = false
                                // create a GenerateGeodatabase job
                                val generateGeodatabaseJob = syncTask.generateGeodatabase(generateGeodatabaseParameters, entry.value)
                                // Checked only once the parameters arrive. A cancelled activeJob
                                // skips start, so no listeners are attached and this service gets
                                // neither a success nor a failure update.
                                if(activeJob?.isCancelled == true){
                                    // cancelled, dont start generate geodatabase
                                } else {
                                    generateGeodatabaseJob.start()
                                    generateGeodatabaseJob.addProgressChangedListener { LogUtils.d("job progress ${generateGeodatabaseJob.progress} ${generateGeodatabaseJob.uri}")}
                                    // Only SUCCEEDED and FAILED are handled. On success, the map
                                    // configuration is updated from the service URL and the
                                    // preferences get the file name from the path, e.g.
                                    // ".../parcels.geodatabase" passes "parcels.geodatabase".
                                    generateGeodatabaseJob.addJobDoneListener {
                                        if (generateGeodatabaseJob.status === com.esri.arcgisruntime.concurrent.Job.Status.SUCCEEDED) {
                                            LogUtils.i("Geodatabase successfully generated")
                                            var webmap = syncTask.featureServiceInfo.url
                                            updateMapConfigurations(webmap, false)
                                            updateCityworksPreferencesAndPublishEvent(fs_url, entry.value.substringAfterLast("/"))
                                        }
                                        if (generateGeodatabaseJob.status === com.esri.arcgisruntime.concurrent.Job.Status.FAILED) {
                                            LogUtils.w("Failed to generate geodatabase ${generateGeodatabaseJob.error} $fs_url")
                                            updateGeodatabaseStatusToFailed(fs_url)
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // Any exception while reading the parameters or creating the job
                                // marks only this service failed; other entries continue.
                                LogUtils.e("Exception in generating Geodatabase ${syncTask.featureServiceInfo?.url}")
                                updateGeodatabaseStatusToFailed(fs_url)
                            }
                        }
                    } else {
                        LogUtils.e("Cannot generate Geodatabase ${syncTask.featureServiceInfo?.url}. The geodatabase is not sync enabled")
                        updateGeodatabaseStatusToFailed(fs_url)
                    }
                } else if (syncTask.loadStatus == LoadStatus.FAILED_TO_LOAD) {
                    LogUtils.e("Cannot generate Geodatabase ${syncTask.featureServiceInfo?.url} ${syncTask.loadError.cause}. The sync task failed to load")
                    updateGeodatabaseStatusToFailed(fs_url)
                }
            }
            syncTask.loadAsync()
        }

        return SimpleTaskResult.SUCCESS
    }

    override fun generateGeodatabase(mapServiceList: List<String>): SimpleTaskResult? {
        // Resets geodatabaseServicesList to the requested services, then splits them. Services
        // whose cache needs no refresh are marked Generated; the rest are marked InProgress and
        // queued with a target path under the offline geodatabase folder.
        val mapLayerInfo = HashMap<String, String>()
            geodatabaseServicesList.clear()
            geodatabaseServicesList.addAll(mapServiceList)
            val mapServices = mapServiceList
            for (serviceItem in mapServices) {
                var geodatabaseName = Artifact.getFileName(ArtifactType.Type.ArcgisMobileReplica, serviceItem, null)
                var geodatabaseLocation = State.getInstance().offlineGeodatabasePath + "/" + geodatabaseName
                if (!shouldCheckForMobileMapCacheRefresh(serviceItem, geodatabaseLocation)) {
                    geodatabaseGenerationStatusMap[serviceItem] = GeodatabaseGenerationStatus.Generated
                }else {
                    geodatabaseGenerationStatusMap[serviceItem] = GeodatabaseGenerationStatus.InProgress
                    mapLayerInfo[serviceItem] = geodatabaseLocation
                }
            }
            // The coroutine launches only when something needs generating; otherwise activeJob
            // keeps its previous value. SUCCESS is returned either way, before generation
            // finishes.
            if(mapLayerInfo.isNotEmpty()) {
                activeJob = CoroutineScope(Dispatchers.Default).launch {
                    generateGeodatabase(mapLayerInfo)
                }
            } else{
                // dosent require any refresh
            }
        return SimpleTaskResult.SUCCESS
    }

    override fun cancelTasks() {
        super.cancelTasks()
        // A still-active job is cancelled. A finished one is replaced by a cancelled job, so
        // geodatabase jobs that have not started yet are skipped.
        if(activeJob?.isActive == true){
            activeJob?.cancel()
        } else if(activeJob != null){
            activeJob = Job().apply { cancel() }
        }
    }
}
