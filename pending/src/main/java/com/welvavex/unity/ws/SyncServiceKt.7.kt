package com.welvavex.unity.ws

import com.welvavex.common.db.CommonConfigTable
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DeviceGlobalData
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.Task
import com.welvavex.util.android.task.TaskCreateException
import com.welvavex.util.android.task.TaskKt
import com.welvavex.util.android.task.TaskResultStore
import com.welvavex.util.android.ws.WebServiceException
import kotlin.jvm.internal.Ref

abstract class SyncServiceKt : SyncService() {

    open suspend fun downloadGeodatabases(
        temp: Boolean, userId: Long
    ): SimpleTaskResult {
        val taskName = "download pre-generated geodatabases"
        return try {
            val task: TaskKt<SimpleTaskResult> =
                this.createGeodatabaseAutoDownloadTask(taskName, temp, userId)
            // Registering the task as live lets it be looked up by the id stored next, and the
            // same id is used to remove it once it returns.
            Task.addToLiveTask(task as Task<*>)
            taskId = task.id
            val result: SimpleTaskResult =
                task.runSuspendTaskWithoutScope() as SimpleTaskResult
            Task.removeTask(taskId)
            result
        } catch (tce: TaskCreateException) {
            LogUtils.e(tce.message, tce)
            return SimpleTaskResult.FAILURE
        }
    }

    /**
     * Subclasses can override this to supply a different download task.
     */
    protected open fun createGeodatabaseAutoDownloadTask(
        taskName: String?, temp: Boolean, userId: Long
    ): TaskKt<SimpleTaskResult> {
        return GeodatabaseAutoDownloadTask(
            taskName,
            State.getInstance().getTaskIdGenerator(),
            State.getInstance().getTaskResultStore() as TaskResultStore,
            temp,
            userId
        ) as TaskKt<SimpleTaskResult>
    }

    /**
     * Retrieve organisation data. Failures are only logged as a warning.
     *
     * @return always **SUCCESS**.
     */
    private suspend fun downloadOrganisationData(): SimpleTaskResult {
        LogUtils.i("Launching new task to retrieve organisation data")
        try {
            val name: String? = DeviceGlobalData.organisationName
            // Without an organisation name there is nothing to look up, so no request is made.
            if (name == null) {
                return SimpleTaskResult(WebServiceException.ErrorStatus.SUCCESS)
            }

            val answer: Answer<*> = OrganisationApi(name).getOrganisationDetails()
        } catch (e: java.lang.Exception) {
            LogUtils.w("Retrieving organisation data failed", e)
        }
        return SimpleTaskResult(WebServiceException.ErrorStatus.SUCCESS)
    }

    private fun copyWebMapRelatedTables(
        applicationId: Long,
        isSuccess: Ref.BooleanRef
    ) {
        // Asset and base map layers for this application are deleted before the tables are copied.
        ConfigData.deleteAssetAndBaseMapLayersForModule(false, applicationId)
        val tables: Array<CommonConfigTable> = ConfigData.WEBMAP_SYNC_TABLES
        // A failed copy does not stop the loop, so every table is still attempted.
        for (table in tables) {
            val result: SimpleTaskResult = SyncService.copyTable(table)
            if (result.getStatus() !== WebServiceException.ErrorStatus.SUCCESS) {
                // This flag is only ever cleared here, so it stays at the caller's starting value
                // when every copy succeeds.
                isSuccess.element = false
                LogUtils.i("Error in copying webmap related tables to live db")
            }
        }
    }

}
