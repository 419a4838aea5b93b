package com.welvavex.unity.ws

import com.welvavex.common.db.DatabaseManager
import com.welvavex.common.db.DbUtils
import com.welvavex.common.sqlite.database.TextUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.db.config.sql.WorkOrderTypeTable
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.sql.WorkOrderTable
import com.welvavex.unity.model.common.DomainItemClassification.ShortCodes
import com.welvavex.unity.util.UploadUtil
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.SyncTaskParams
import com.welvavex.util.android.task.Task
import com.welvavex.util.android.task.TaskCreateException
import com.welvavex.util.android.ui.UiMessage
import com.welvavex.util.android.ws.WebServiceException.ErrorStatus
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class SyncServiceKt : SyncService() {

    override fun sync(userId: Long, runSilently: Boolean, taskSet: SyncTaskSet?, applicationId: Long?) {
        // The call returns at once; the outcome arrives only through postResult.
        GlobalScope.launch {
            this@SyncServiceKt.runSilently = runSilently
            syncStartDate = Date()
            var needToNotifyStatusBarEnd = false
            var syncResult: SimpleTaskResult? = null
            try {
                pauseLogoutTimer()
                disableIdleTimer(true)
                cancelled = false
                taskId = -1
                serverVersionStr = null
                authTokenMap = null
                webMapLayerList = null
                var finalTaskSet = taskSet
                // A null task set means a full sync; a non-null empty set posts success and runs
                // nothing.
                if (null == finalTaskSet) {
                    finalTaskSet = SyncTaskSet.FULL
                } else if (finalTaskSet.tasks.isEmpty()) {
                    LogUtils.i("No sync tasks, nothing to do (app probably just launched and creating service)")
                    postResult(runSilently, SimpleTaskResult(ErrorStatus.SUCCESS), userId)
                    return@launch
                }
                val syncTaskParams = ArrayList<SyncTaskParams>()
                for (syncTask in finalTaskSet.tasks) {
                    syncTaskParams.add(SyncTaskParams(syncTask))
                }
                // A user id of -1 only aborts task sets that require a user; the failure is posted
                // without touching the database.
                if (userId == -1L && finalTaskSet.isUserIdRequired) {
                    LogUtils.e("Aborting sync request with no user ID")
                    postResult(runSilently, SimpleTaskResult(ErrorStatus.FAILURE), userId)
                } else {
                    millis = System.currentTimeMillis()

                    // The start notice is only shown for silent runs; the flag makes the finally
                    // block post the matching end notice.
                    if (runSilently && finalTaskSet.isStatusBarNotification) {
                        needToNotifyStatusBarEnd = true
                        notifyStatusBar(true, null)
                    }
                    val dbHelper = DatabaseManager.getInstance().get("work.db")
                    val db = dbHelper.writableDatabase
                    try {
                        if (finalTaskSet.singleTransactionWorkDatabase) {
                            db.beginTransaction()
                        }
                        // The sync tasks themselves run off the caller's dispatcher
                        syncResult = withContext(Dispatchers.Default) {
                            syncTasks(syncTaskParams, userId, applicationId)
                        }
                        if (finalTaskSet.singleTransactionWorkDatabase) {
                            db.setTransactionSuccessful()
                        }
                    } finally {
                        try {
                            if (finalTaskSet.singleTransactionWorkDatabase) {
                                // Ending without setTransactionSuccessful rolls back every work.db
                                // change made by the sync tasks, so a thrown task leaves the
                                // database as it was.
                                db.endTransaction()
                            }
                        } finally {
                            // The nested finally still releases the connection if endTransaction
                            // throws.
                            dbHelper.release(db)
                        }
                    }

                    logElapsed("Clear temp db start")
                    if (finalTaskSet.isTempDbUsed) {
                        prepareConfigDb()
                    }
                    logElapsed("Clear temp db end")

                    postResult(runSilently, syncResult, userId)
                }
            } finally {
                // Runs on every exit, including the early return for an empty task set, so the
                // timers are never left paused.
                resumeLogoutTimer()
                disableIdleTimer(false)
                if (needToNotifyStatusBarEnd) {
                    // syncResult is a var captured by the coroutine, so the compiler cannot
                    // smart-cast it and needs the explicit non-null assertion after the null
                    // check.
                    if (syncResult != null && syncResult!!.isError) {
                        notifyStatusBar(false, syncResult)
                    } else {
                        notifyStatusBar(false, null)
                    }
                }
            }
        }
    }

    protected open fun workOrderPush(): SimpleTaskResult? {
        LogUtils.i("Sync push work orders...")
        return try {
            DatabaseManager.getInstance().get("work.db").callInTransaction {
                val modifiedWorkOrderIds = State.getInstance().modifiedWorkOrderIds
                // Work orders whose type belongs to these external classifications are not pushed
                val domainItemTypeSql =
                    "SELECT _id FROM workordertype WHERE domain_item_classification_id IN (" + "SELECT id FROM domainitemclassification WHERE shortCode IN (" + DbUtils.getWhereTokens(
                        4
                    ) + "))"
                // The token count of 4 must stay equal to the number of short codes passed below.
                val externalDomainItemTypes: MutableList<Long> = WorkOrderTypeTable.TABLE.rawQueryIds(
                    false,
                    domainItemTypeSql,
                    DbUtils.getSelectionArgs(
                        listOf(
                            ShortCodes.CWI,
                            ShortCodes.CWW, ShortCodes.RTU, ShortCodes.TMO
                        )
                    )
                )
                val sql =
                    "SELECT * FROM workorder WHERE id IN (" + DbUtils.getWhereTokens(
                        modifiedWorkOrderIds.size
                    ) + ") AND workordertype_id NOT IN (" + DbUtils.getWhereTokens(
                        externalDomainItemTypes.size
                    ) + ')'
                // Argument order must match the placeholders: modified work order ids first, then
                // the excluded type ids.
                val args = DbUtils.getSelectionArgs(modifiedWorkOrderIds, externalDomainItemTypes)
                val unityDomainItems: MutableList<DomainItem> = WorkOrderTable.TABLE.rawQuery(
                    ArrayList<DomainItem>(),
                    false,
                    sql,
                    args
                )
                // Server ids are recorded before the push task runs, so they reflect the rows
                // about to be sent.
                State.getInstance().syncingWorkOrderIds = unityDomainItems.map { d -> d.serverId }
                val task: Task = try {
                    TaskFactory.createWorkOrderPushTask("work order push",
                            State.getInstance().taskResultStore,
                            unityDomainItems.map { d -> d.id })
                } catch (e: TaskCreateException) {
                    return@callInTransaction SimpleTaskResult(ErrorStatus.UNKNOWN)
                }
                taskId = task.id
                val result = task.runSynchronously() as SimpleTaskResult

                val status: ErrorStatus = result.status
                if (ErrorStatus.SUCCESS != status) {
                    return@callInTransaction getSyncErrorResult(status, result.payload)
                }
                // Modified-work-order preferences are cleared on SUCCESS status even when the
                // payload carries item errors.
                clearModifiedWorkorderPreferences()
                val errors = result.payload
                if (!TextUtils.isEmpty(errors)) {
                    LogUtils.e("Error(s) from work order push")
                    UploadUtil.createBackup()

                    // A payload that does not unpack to a message falls through and the push
                    // reports success.
                    val msg = UiMessage.unpackFromString(errors)
                    if (msg != null) {
                        return@callInTransaction SimpleTaskResult(
                            ErrorStatus.UNKNOWN,
                            msg.title,
                            msg.message
                        )
                    }
                }
                SimpleTaskResult(status)
            }
        } catch (ex: Exception) {
            UploadUtil.createBackup();
            SimpleTaskResult.FAILURE
        }
    }

    companion object {
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var instance : SyncServiceKt
    }
}
