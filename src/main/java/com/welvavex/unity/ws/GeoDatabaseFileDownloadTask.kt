/*
 * Extends the zip download task so that a successful geodatabase download also updates local
 * configuration. The layer definitions of its feature service are cached, and that service's map
 * layers are flagged as not online. Both the coroutine entry point and the blocking entry point
 * first let the parent task download, then post-process the same result and return it unchanged.
 * The service URL is built from the data server URL and the artifact name. tempDb picks which
 * database the cache update, the service lookup and the layer update all work on.
 */
package com.welvavex.unity.ws

import android.content.ContentValues
import com.welvavex.common.db.DbUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.Credentials
import com.welvavex.unity.db.config.sql.MapLayerTable
import com.welvavex.unity.map.BaseMapUtils
import com.welvavex.unity.model.common.MapService
import com.welvavex.unity.model.config.Artifact
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.TaskIdGenerator
import com.welvavex.util.android.task.TaskResultStore
import com.welvavex.util.arcgis.GeodatabaseCache
import com.welvavex.util.arcgis.GeodatabaseWrapper
import java.net.URISyntaxException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * artifact is forced non-null with !!, so a null artifact throws NullPointerException while the
 * task is being built.
 */
class GeoDatabaseFileDownloadTask(
    taskName: String?, taskIdGenerator: TaskIdGenerator?,
    taskResultStore: TaskResultStore<SimpleTaskResult>?,
    artifact: Artifact?,
    remoteUrl: String?,
    localDir: String,
    queryParams: Map<String, String>?,
    credentials: Credentials?,
    private val tempDb: Boolean
) : ZipFileDownloadTask(
    taskName,
    taskIdGenerator,
    taskResultStore,
    artifact!!,
    remoteUrl,
    localDir,
    queryParams,
    credentials
) {

    override suspend fun runSuspendTask(coroutineScope: CoroutineScope): SimpleTaskResult? {

        val result = super.runSuspendTask(coroutineScope)
        result?.let {

            // When the scope was cancelled during the download, the result is still returned but
            // the cache and layer updates are skipped.
            if (coroutineScope.isActive)
                processTaskResult(it)
        }

        return result
    }

    override fun runTask(): SimpleTaskResult? {
        // The blocking path has no cancellation check and always post-processes a non-null result.
        val result = super.runTask()
        result?.let {
            processTaskResult(it)
        }
        return result
    }

    /**
     * Processes the result of the download. On success the layer definitions
     * of the downloaded feature service are cached and its map layers are
     * marked as offline.
     *
     * @param result - The result of the download
     */
    private fun processTaskResult(result: SimpleTaskResult) {
        // Error results change no local state.
        if (!result.isError) {
            val dataserverBaseUrl: String = State.getInstance().getDataServerUrl()

            try {
                // A URISyntaxException from building this URL skips both the definition cache
                // update and the layer update, and is only logged.
                val targetAbsoluteUri = BaseMapUtils.getAbsoluteUri(dataserverBaseUrl, artifact.name)

                // Remember the map service layer definitions for later
                GeodatabaseCache.getInstance<Any, Any, Any, GeodatabaseWrapper<Any, Any, Any>>()
                    .updateFeatureLayerDefinition(targetAbsoluteUri, tempDb)
                updateMapLayersForMapServiceUrl(targetAbsoluteUri)
            } catch (e: URISyntaxException) {
                LogUtils.e("Failed to parse feature service URL from artifact: ${artifact.name} ${e.message}", e)
            }
        }
    }

    private fun updateMapLayersForMapServiceUrl(url: String) {
        // When no map service matches the URL, nothing is changed.
        val service: MapService? = MapService.findByUrl(url, tempDb)
        if (service != null) {
            val mapLayers = ConfigData.queryAllMapLayerIdsForMapService(tempDb, service.id)
            // An empty id list is skipped, so the update never runs with an empty IN clause.
            if (!mapLayers.isEmpty()) {
                val contentValues = ContentValues()
                // ONLINE false marks these layers as served from the downloaded geodatabase
                // instead of the network.
                contentValues.put(MapLayerTable.MapLayerColumn.ONLINE.toString(), false)
                // The where clause has one placeholder per layer id, and selectionArgs binds the
                // ids in the same order.
                val where = MapLayerTable.MapLayerColumn._ID
                    .toString() + " IN (" + DbUtils.getWhereTokens(mapLayers.size) + ")"
                val selectionArgs = DbUtils.getSelectionArgs(mapLayers)
                MapLayerTable.TABLE.update(
                    tempDb,
                    where,
                    selectionArgs,
                    contentValues
                )
                // The app's cached layer selections still hold these layers as online
                ConfigData.moduleMapLayerSelections.clear()
            }
        }
    }
}
