/*
 * Holds a batch of sync task params with the user and app ids. Invoking the instance as a suspend
 * function delegates to syncService.runTasks.
 */
package com.welvavex.unity.ws

import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.SyncTaskParams

class SyncTasksRunner(private val syncService: SyncServiceKt,
                      private val syncTaskParams: List<SyncTaskParams>,
                      private val userId: Long,
                      private val applicationId: Long?) {
  suspend operator fun invoke(): SimpleTaskResult = syncService.runTasks(syncTaskParams,userId, applicationId)
}
