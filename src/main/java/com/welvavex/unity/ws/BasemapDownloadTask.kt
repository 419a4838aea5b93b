package com.welvavex.unity.ws

import com.welvavex.unity.data.Credentials
import com.welvavex.unity.model.config.Artifact
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.TaskIdGenerator
import com.welvavex.util.android.task.TaskResultStore
import kotlinx.coroutines.CoroutineScope
import org.greenrobot.eventbus.EventBus

/**
 * Downloads a basemap cache artifact and extracts its tile package into the maps folder. Once it
 * is in place a sticky BasemapDownloadedEvent lets the map load it.
 */
class BasemapDownloadTask(
        taskName: String?,
        taskIdGenerator: TaskIdGenerator?,
        taskResultStore: TaskResultStore<SimpleTaskResult>?,
        artifact: Artifact,
        remoteUrl: String?,
        localDir: String,
        queryParams: Map<String, String>?,
        credentials: Credentials?)
    : ZipFileDownloadTask(taskName, taskIdGenerator, taskResultStore, artifact, remoteUrl, localDir, queryParams, credentials) {

    override suspend fun runSuspendTask(coroutineScope: CoroutineScope): SimpleTaskResult? =
        super.runSuspendTask(coroutineScope).also { postIfDownloaded(it) }

    override fun runTask(): SimpleTaskResult? = super.runTask().also { postIfDownloaded(it) }

    private fun postIfDownloaded(result: SimpleTaskResult?) {
        if (result != null && !result.isError) {
            EventBus.getDefault().postSticky(BasemapDownloadedEvent())
        }
    }

    class BasemapDownloadedEvent
}
