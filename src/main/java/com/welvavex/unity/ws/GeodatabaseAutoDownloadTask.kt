/*
 * Finds the pre-generated mobile replica artifacts that match the feature services of uncached
 * asset map layers, then downloads each one concurrently on the IO dispatcher as a
 * GeoDatabaseFileDownloadTask. runSuspendTaskWithoutScope drives the flow: it reads artifacts and
 * layers from State, picks artifacts with getListOfArtifacts, builds one child task per artifact
 * with createGeoDatabaseFileDownloadTask, and launches each in GlobalScope. Launched deferreds and
 * their tasks are kept in asyncTasks so onCancelled can stop them while the run waits. Counters
 * shared by the coroutines are updated under a separate lock, and their totals decide whether the
 * result reports success or a mismatch error.
 */
package com.welvavex.unity.ws

import com.welvavex.common.sqlite.database.TextUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.config.Artifact
import com.welvavex.unity.model.config.ArtifactType
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.Task
import com.welvavex.util.android.task.TaskCreateException
import com.welvavex.util.android.task.TaskIdGenerator
import com.welvavex.util.android.task.TaskKt
import com.welvavex.util.android.task.TaskResultStore
import com.welvavex.util.android.ws.WebServiceException

import java.io.File
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive

/**
 * Downloads the pre-generated geodatabases needed by the uncached asset map layers.
 */
class GeodatabaseAutoDownloadTask(
    taskName: String?,
    taskIdGenerator: TaskIdGenerator?,
    taskResultStore: TaskResultStore<SimpleTaskResult>?,
    private val tempDb: Boolean,
    private val userId: Long
) : TaskKt<SimpleTaskResult>(taskName, taskIdGenerator, taskResultStore) {

    /**
     * totalCount is set to the number of artifacts chosen for a run, and current counts the child
     * tasks created so far in that run.
     */
    private var totalCount = 0
    private var current = 0
    /**
     * Maps each launched deferred to its child task. Writes happen under this map's own monitor,
     * and onCancelled reads it the same way.
     */
    val asyncTasks = mutableMapOf<Deferred<Any>, GeoDatabaseFileDownloadTask>()

    /**
     * The blocking entry point produces no result; downloads run only through
     * runSuspendTaskWithoutScope.
     */
    override fun runTask(): SimpleTaskResult? {
        return null
    }

    override suspend fun runSuspendTaskWithoutScope(): SimpleTaskResult {

        LogUtils.i("Sync download pre-generated geodatabase...")
        // Replaced with new zero counters at the start of each run, so byte totals from an earlier
        // run are not carried over.
        overAllTotalSize = AtomicLong(0)
        overAllBytesRead = AtomicLong(0)
        var status: WebServiceException.ErrorStatus = WebServiceException.ErrorStatus.SUCCESS
        var errorTitle: Int? = null
        var errorMessage: Int? = null

        val availableArtifactList = State.getInstance().getAvailableArtifactsForManualDownload(
            ArtifactType.Type.ArcgisMobileReplica, false
        )

        val mapLayerMap: Map<String, Set<MapLayer>> =
            State.getInstance().getUncachedAssetMapLayersIncludingWebMapLayers(tempDb, userId)

        // If either list is empty there is nothing to fetch, and the result is SUCCESS with no
        // error strings.
        if (availableArtifactList.isEmpty() || mapLayerMap.isEmpty()) {
            LogUtils.i("No pre-generated geodatabases available, or none need to be downloaded," +
                " available: ${availableArtifactList.size} required: ${mapLayerMap.size}")
            return SimpleTaskResult(Date(), status, null, errorTitle, errorMessage)
        }

        val downloadArtifactList = getListOfArtifacts(mapLayerMap, availableArtifactList)

        LogUtils.i("Found geodatabases for download: ${downloadArtifactList.size}")

        val artifactsServerUrl = State.getInstance().getArtifactsServerUrl(State.getInstance().getCurrentUserId())
        // An empty server URL ends the run with an exception instead of a failed result.
        if (TextUtils.isEmpty(artifactsServerUrl)) {
            val message = "Aborting artifacts download. Artifacts URL is not set"
            LogUtils.e(message)
            throw RuntimeException("Artifacts server URL was empty, this should never happen.")
        }

        val queryParams = HashMap<String, String>()
        val localDir = State.getInstance().offlineGeodatabasePath
        val dir = File(localDir)
        // The directory is created only when absent. If creation fails, the status becomes
        // FAILURE, the download block is skipped, and the error strings reach the result returned
        // at the end.
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtils.e("Failed to create map directory: $localDir")
            status = WebServiceException.ErrorStatus.FAILURE
            errorTitle = R.string.er_create_maps_dir_error_title
            errorMessage = R.string.er_create_maps_dir_error
        }

        if (status != WebServiceException.ErrorStatus.FAILURE) {

            var installCount = 0
            var errorCount = 0
            // Guards installCount, errorCount and status, which the download coroutines write from
            // IO threads.
            val countLock = Any()
            totalCount = downloadArtifactList.size
            current = 0
            // Cleared before launching so that onCancelled never cancels deferreds left from an
            // earlier run.
            synchronized(asyncTasks) { asyncTasks.clear() }
            downloadArtifactList.forEach { artifact ->

                if (isCancelled) {
                    // Acts as a continue: once cancelled, the remaining artifacts are skipped, and
                    // downloads already launched keep running until onCancelled stops them.
                    return@forEach
                }

                // Created here before the launch, so any artifact refresh happens one artifact at
                // a time on the calling coroutine.
                val geoDatabaseFileDownloadTask =
                    createGeoDatabaseFileDownloadTask(artifact, artifactsServerUrl, localDir, queryParams)

                // GlobalScope does not tie these coroutines to this task's coroutine, so
                // cancellation reaches them only through onCancelled or the catch below.
                val geoDatabaseFileDownloadTaskDeferred: Deferred<Any> = GlobalScope.async(Dispatchers.IO) {
                    // Skips the whole body if the deferred was cancelled before it started
                    // running.
                    if (isActive) {
                        try {
                            LogUtils.i("Into async task for artifact ${geoDatabaseFileDownloadTask.fileName} "
                                + "with Thread ${Thread.currentThread().name}")

                            geoDatabaseFileDownloadTask.setCallback(SyncService.PUBLISH_SYNC_PROGRESS_CALLBACK)
                            // The child is registered as a live task only while it runs; the
                            // finally block removes it even when the download throws.
                            Task.addToLiveTask(geoDatabaseFileDownloadTask)
                            val result = geoDatabaseFileDownloadTask.runSuspendTask(this)
                            synchronized(countLock) {
                                // A null or error result counts as an error. status takes the
                                // child's own status, or FAILURE when the result is null, so the
                                // last failing child decides it.
                                if (result != null && !result.isError) {
                                    installCount++
                                } else {
                                    errorCount++
                                    status = result?.status ?: WebServiceException.ErrorStatus.FAILURE
                                }
                            }
                        } catch (ex: TaskCreateException) {
                            LogUtils.e("Error creating geodatabase download task: ${ex.message}", ex)
                            // This path sets FAILURE without raising errorCount. installCount
                            // still falls short, so the mismatch branch below runs.
                            synchronized(countLock) { status = WebServiceException.ErrorStatus.FAILURE }
                        } finally {
                            Task.removeTask(geoDatabaseFileDownloadTask.id)
                        }
                    }
                }
                synchronized(asyncTasks) { asyncTasks[geoDatabaseFileDownloadTaskDeferred] = geoDatabaseFileDownloadTask }
            }

            try {
                // If a deferred was cancelled, awaitAll throws CancellationException. Every child
                // task is then cancelled, and the run reports CANCELLED instead of counting
                // results.
                asyncTasks.keys.awaitAll() // wait all downloads to finish
            } catch (e: CancellationException) {
                asyncTasks.forEach { (_, task) -> Task.cancel(task.id) }
                return SimpleTaskResult(WebServiceException.ErrorStatus.CANCELLED)
            }
            // Example: with 3 artifacts, 2 installed and 1 failed, 2 != 3, so the mismatch strings
            // are set. Artifacts skipped because of cancellation also leave installCount short.
            if (installCount != downloadArtifactList.size) {
                LogUtils.e("Some geodatabases failed to download/install. Install count: [$installCount]"
                    + " Error count: [$errorCount] Total count: ${downloadArtifactList.size}")
                // A specific status already set by a failing child is kept; only a leftover
                // SUCCESS is replaced.
                if (status == WebServiceException.ErrorStatus.SUCCESS) {
                    status = WebServiceException.ErrorStatus.FAILURE // in case the call made it here with success
                }
                errorTitle = R.string.er_artifact_download_mismatch_title
                errorMessage = R.string.er_artifact_download_mismatch

            } else {
                LogUtils.i("Successfully installed all geodatabases: ${downloadArtifactList.size}")
            }
        }
        return SimpleTaskResult(Date(), status, null, errorTitle, errorMessage)
    }

    private fun createGeoDatabaseFileDownloadTask(
        artifact: Artifact,
        artifactsServerUrl: String,
        localDir: String,
        queryParams: Map<String, String>
    ): GeoDatabaseFileDownloadTask {
        LogUtils.i("Found geodatabase for download: ${artifact.getId()}")

        var creds = State.getInstance().getArtifactCredentials(artifact)
        var lastUpdatedArtifact = artifact
        // A refresh is attempted only for credentials with a tenant. After it, creds is set to
        // null, so that child task is built without credentials. Credentials without a tenant are
        // passed on unchanged.
        if (creds != null && creds.tenant != null) {
            val result = Artifact.refreshArtifact(creds, artifact)
            // A failed refresh falls back to the artifact from the available list.
            if (!result.isError) {
                lastUpdatedArtifact = result.result as Artifact
            } else {
                lastUpdatedArtifact = artifact //work with what we have
                LogUtils.w("Failed to refresh artifact. Taking a chance with the unrefreshed one instead..."
                    + result.getMessage())
            }
            creds = null
        }
        current++
        val remoteUrl = lastUpdatedArtifact.getAbsoluteUrl(artifactsServerUrl)
        LogUtils.i("Artifact Download- Start Downloading RemoteUrl $remoteUrl \n")

        val sharedOfflineGeoDatabaseFileDownloadTask = GeoDatabaseFileDownloadTask(
            taskName,
            State.getInstance().taskIdGenerator,
            State.getInstance().taskResultStore,
            lastUpdatedArtifact,
            remoteUrl,
            localDir,
            queryParams,
            creds,
            tempDb
        )
        return sharedOfflineGeoDatabaseFileDownloadTask
    }

    /**
     * Groups available artifacts by their filename regex key, then gathers every artifact whose
     * key matches one of the feature service URLs. All versions in a matching group are returned,
     * not only the newest.
     */
    fun getListOfArtifacts(mapLayerMap: Map<String, Set<MapLayer>>, artifactList: Collection<Artifact>):
            List<Artifact> {
        val artifactMap = mutableMapOf<String, MutableList<Artifact>>()

        artifactList.forEach { artifact ->
            val filenameKey = artifact.getFileNameRegex()
            if (artifactMap.containsKey(filenameKey)) {
                artifactMap[filenameKey]?.let { fileList ->
                    fileList.add(artifact)
                    // Sorting ascending by releaseVersion and then reversing leaves each group
                    // newest first. Example: versions added as 1, 3, 2 end as [3, 2, 1]. A group
                    // with one artifact is never sorted.
                    fileList.sortWith { sourceArtifact, targetArtifact ->
                        sourceArtifact.releaseVersion.compareTo(targetArtifact.releaseVersion)
                    }
                    fileList.reverse()
                }
            } else {
                artifactMap[filenameKey] = mutableListOf(artifact)
            }
        }

        val downloadArtifactList: ArrayList<Artifact> = ArrayList()

        mapLayerMap.keys.forEach { featureServiceUrl ->
            val filenameKey = Artifact.getFileNameRegex(
                ArtifactType.Type.ArcgisMobileReplica,
                featureServiceUrl
            )
            // A service URL whose key matches no available artifact adds nothing to the result.
            artifactMap[filenameKey]?.forEach { artifact ->
                LogUtils.i("Found geodatabase for download: ${artifact.id} for service $featureServiceUrl")
                downloadArtifactList.add(artifact)
            }
        }
        return downloadArtifactList
    }

    protected override fun onCancelled() {
        super.onCancelled()
        try {
            // Copies the map under its lock, so the loop below iterates a stable list even if the
            // launch loop is still adding entries.
            val tasksSnapshot = synchronized(asyncTasks) { asyncTasks.toList() }
            // Each child is cancelled twice over: as a registered task via Task.cancel and as a
            // coroutine through its deferred and children.
            tasksSnapshot.forEach { (deferred, geoDatabaseDownloadTask) ->
                Task.cancel(geoDatabaseDownloadTask.id)
                deferred.cancelChildren()
                deferred.cancel()
            }
        } catch (ex: CancellationException) {
            LogUtils.i("User cancelled geodb file download task")
        }
    }
}
