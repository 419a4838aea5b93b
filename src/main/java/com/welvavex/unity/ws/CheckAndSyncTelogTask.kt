/*
 * Decides whether a full telog sync is queued as follow-on work. It reads the global parameter
 * SUB_TENANT_CAPABILITY_ENABLED and, unless that value is "true" in any letter case, attaches one
 * SyncTaskParams per task in SyncService.SyncTaskSet.TELOG_FULL to the result. The result is a
 * SUCCESS SyncTaskResult in both cases.
 */
package com.welvavex.unity.ws

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.data.ConfigData
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.SyncTaskParams
import com.welvavex.util.android.task.SyncTaskResult
import com.welvavex.util.android.task.Task
import com.welvavex.util.android.task.TaskIdGenerator
import com.welvavex.util.android.task.TaskResultStore
import com.welvavex.util.android.ws.WebServiceException
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class CheckAndSyncTelogTask(
    taskName: String?, taskIdGenerator: TaskIdGenerator?,
    taskResultStore: TaskResultStore<SimpleTaskResult>?, private val userId: Long
) :
    Task<SimpleTaskResult>(taskName, taskIdGenerator, taskResultStore) {

    override fun runTask(): SimpleTaskResult {
        LogUtils.i("CheckAndSyncTelogTask: userId $userId")

        // if we are doing subcomponent pulls we won't do the following
        var tenantEnabled = false
        // A missing parameter leaves tenantEnabled false, so the full telog tasks are queued. For
        // example "TRUE" lowercases to "true" and suppresses them, while "yes" does not.
        val subTenantEnabled = ConfigData.getGlobalParameter(null, "SUB_TENANT_CAPABILITY_ENABLED")
        if (subTenantEnabled != null) {
            if (subTenantEnabled.`val`.lowercase(Locale.ROOT) == "true") {
                tenantEnabled = true
            }
        }

        // The status is always SUCCESS; the flag only decides whether follow-on tasks are
        // attached.
        val result = SyncTaskResult(Date(), WebServiceException.ErrorStatus.SUCCESS)

        if (!tenantEnabled) {
            // since subTenant is not enabled full entire telog
            LogUtils.i("CheckAndSyncTelogTask: userId $userId")

            // add followon task
            val tasksToAdd: MutableList<SyncTaskParams> = ArrayList()
            for (task in SyncService.SyncTaskSet.TELOG_FULL.tasks) {
                tasksToAdd.add(SyncTaskParams(task))
            }

            //add back existing tasks
            if (result.followOnTasks != null) {
                // The TELOG_FULL tasks go first, and any follow-ons already on the result are
                // appended after them.
                tasksToAdd.addAll(result.followOnTasks)
            }
            result.followOnTasks = tasksToAdd
        }
        return result
    }

    companion object {
        /**
         * Factory that only forwards its arguments to the constructor.
         */
        fun create(
            taskName: String?, taskIdGenerator: TaskIdGenerator?,
            taskResultStore: TaskResultStore<SimpleTaskResult>?, userId: Long
        ): CheckAndSyncTelogTask {
            return CheckAndSyncTelogTask(taskName, taskIdGenerator, taskResultStore, userId)
        }
    }
}
