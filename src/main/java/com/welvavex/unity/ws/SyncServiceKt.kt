/*
 * Runs a device sync as a background coroutine and supplies most of the steps it can run. sync()
 * resets the per-run fields, resolves the task set, optionally wraps work.db in one transaction
 * and passes the ordered task list to runTasks. runTasks calls runTask for each task, where a task
 * check and a sub-tenant token switch come first and then a step is dispatched: configuration
 * downloads, work order push, Telog and Cityworks pulls, attachment transfers or web map refresh.
 * The steps share instance fields that sync() resets at the start of each run, among them
 * cancelled, taskId, runSilently, syncStartDate, authTokenMap and webMapLayerList. Web map steps
 * build their layers in the database selected by the tempdb flag and copy them into config.db when
 * a refresh succeeds.
 */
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
import android.util.Log
import com.welvavex.common.Platform
import com.welvavex.common.util.DataValidationException
import com.welvavex.unity.R
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.ConfigDataKt
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.util.android.task.SyncTaskResult
import com.welvavex.util.android.ws.WebServiceException
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.models.ProblemLeafBase
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.cityworks.common.AllActivitySync
import com.welvavex.unity.cityworks.common.AttachmentsSync
import com.welvavex.unity.cityworks.common.BaseUrlHelper
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.common.CityworksOperationalState
import com.welvavex.unity.cityworks.common.CityworksUserSync
import com.welvavex.unity.cityworks.common.CommonConfigSync
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.inspections.InspectionConfigurations
import com.welvavex.unity.cityworks.inspections.InspectionTemplatesSync
import com.welvavex.unity.cityworks.map.MapServiceConfigurations
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestConfigurations
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestTemplateSync
import com.welvavex.unity.cityworks.sql.config.CWServiceRequestTemplate
import com.welvavex.unity.cityworks.workorders.CustomFieldConfig
import com.welvavex.unity.cityworks.workorders.WorkOrderConfigurations
import com.welvavex.unity.cityworks.workorders.WorkOrderTemplatesSync
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.model.work.Sequence
import com.welvavex.util.arcgis.GenerateGeodatabase
import java.text.SimpleDateFormat
import org.springframework.http.HttpStatus
import org.springframework.web.client.HttpClientErrorException
import org.sqlite.database.SQLException
import com.welvavex.unity.State.UserSpecificPrefs
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.db.work.FormData
import com.welvavex.unity.json.config.FormDefinitionModel
import com.welvavex.unity.model.common.DomainItemClassification
import android.content.ContentValues
import com.welvavex.common.model.global.DeviceUsers
import com.welvavex.unity.BaseAgoUtils
import com.welvavex.unity.data.AuthCredentials
import com.welvavex.unity.data.DeviceGlobalData
import com.welvavex.unity.model.common.ModuleWebMapConfig
import com.welvavex.unity.ws.webmap.WebMapLayerList
import com.welvavex.unity.ws.webmap.WebMapSyncUtil
import com.welvavex.util.android.JsonUtils
import java.util.Collections
import com.welvavex.unity.WebMapRefreshEvent
import com.welvavex.unity.ws.webmap.WebMapAPIService
import org.greenrobot.eventbus.EventBus
import com.welvavex.common.db.CommonConfigTable
import com.welvavex.util.android.task.TaskKt
import com.welvavex.util.android.task.TaskResultStore
import kotlin.jvm.internal.Ref

/**
 * Abstract base that adds a coroutine task runner and the step implementations to SyncService.
 * Subclasses supply idle-timer control and the raw web map JSON download. The companion instance
 * must be assigned before anything reads it.
 */
abstract class SyncServiceKt : SyncService() {

    /**
     * Returns at once because the work runs in a GlobalScope coroutine. The outcome reaches
     * callers only through postResult, and status bar updates are made when the run is silent.
     */
    override fun sync(userId: Long, runSilently: Boolean, taskSet: SyncTaskSet?, applicationId: Long?) {
        GlobalScope.launch {
            // Kept on the instance because runTasks reads this field and narrows it while the run
            // progresses.
            this@SyncServiceKt.runSilently = runSilently
            // Start time of the whole run. assetTypesPull stores this value, not the finish time,
            // as its last-update date.
            syncStartDate = Date()
            // Set only when the start notification was actually shown, so the outer finally never
            // ends a notification that was never started.
            var needToNotifyStatusBarEnd = false
            var syncResult: SimpleTaskResult? = null
            try {
                // Both timers are held for the whole run and restored in the outer finally, even
                // when a step throws or the coroutine returns early.
                pauseLogoutTimer()
                disableIdleTimer(true)
                // Per-run state is cleared here. A cancellation, task id, server version, token
                // cache or web map layer list left over from an earlier run cannot leak into this
                // one.
                cancelled = false
                taskId = -1
                serverVersionStr = null
                authTokenMap = null
                webMapLayerList = null
                // A null task set means a full sync. A set with no tasks counts as success and
                // does no work, but the outer finally still restores the timers.
                var finalTaskSet = taskSet
                if (null == finalTaskSet) {
                    finalTaskSet = SyncTaskSet.FULL
                } else if (finalTaskSet.tasks.isEmpty()) {
                    LogUtils.i("No sync tasks, nothing to do (app probably just launched and creating service)")
                    postResult(runSilently, SimpleTaskResult(ErrorStatus.SUCCESS), userId)
                    return@launch
                }
                // Each task is wrapped in its own SyncTaskParams, and the set's order is kept
                // because runTasks runs them one after another.
                val syncTaskParams = ArrayList<SyncTaskParams>()
                for (syncTask in finalTaskSet.tasks) {
                    syncTaskParams.add(SyncTaskParams(syncTask))
                }
                // A user id of -1 is refused only when the set declares that it needs a user. Sets
                // that do not need one may run with -1.
                if (userId == -1L && finalTaskSet.isUserIdRequired) {
                    LogUtils.e("Aborting sync request with no user ID")
                    postResult(runSilently, SimpleTaskResult(ErrorStatus.FAILURE), userId)
                } else {
                    // Start time in milliseconds, recorded just before the tasks run.
                    millis = System.currentTimeMillis()

                    // The status bar is used only for silent runs of sets that ask for it.
                    // Interactive runs report progress through postProgress instead.
                    if (runSilently && finalTaskSet.isStatusBarNotification) {
                        needToNotifyStatusBarEnd = true
                        notifyStatusBar(true, null)
                    }
                    // The helper and its writable handle are acquired even when no transaction is
                    // used, and the inner finally always releases them.
                    val dbHelper = DatabaseManager.getInstance().get("work.db")
                    val db = dbHelper.writableDatabase
                    try {
                        // With a single-transaction set, every task's writes to work.db commit
                        // together. If runTasks throws, setTransactionSuccessful is skipped and
                        // endTransaction rolls everything back.
                        if (finalTaskSet.singleTransactionWorkDatabase) {
                            db.beginTransaction()
                        }
                        // The sync tasks themselves run off the caller's dispatcher
                        syncResult = withContext(Dispatchers.Default) {
                            runTasks(syncTaskParams, userId, applicationId)
                        }
                        if (finalTaskSet.singleTransactionWorkDatabase) {
                            db.setTransactionSuccessful()
                        }
                    } finally {
                        // The nested finally releases the database handle even when endTransaction
                        // itself throws.
                        try {
                            if (finalTaskSet.singleTransactionWorkDatabase) {
                                db.endTransaction()
                            }
                        } finally {
                            dbHelper.release(db)
                        }
                    }

                    // For sets that use the temp config database, prepareConfigDb runs again after
                    // all tasks. The elapsed-time log lines bracket that step.
                    logElapsed("Clear temp db start")
                    if (finalTaskSet.isTempDbUsed) {
                        prepareConfigDb()
                    }
                    logElapsed("Clear temp db end")

                    // Reached only on the user-id path. The task-set result goes to postResult
                    // whether it is a success or not.
                    postResult(runSilently, syncResult, userId)
                }
            } finally {
                // Runs on every exit path, including the early return for an empty task set and
                // any exception thrown by the tasks.
                resumeLogoutTimer()
                disableIdleTimer(false)
                if (needToNotifyStatusBarEnd) {
                    // An error result is passed to the closing notification so it can show the
                    // failure. A success ends it with no result.
                    if (syncResult != null && syncResult!!.isError) {
                        notifyStatusBar(false, syncResult)
                    } else {
                        notifyStatusBar(false, null)
                    }
                }
            }
        }
    }

    /**
     * Runs inside a work.db transaction. It selects the modified work orders whose type is not in
     * four external classifications, records their server ids as syncing and runs the push task
     * synchronously. When the push succeeds, stale modified-state entries are pruned. Any
     * exception escaping the block makes a backup and returns FAILURE.
     */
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
                // Ids of work order types that belong to the CWI, CWW, RTU and TMO
                // classifications. The query below excludes work orders of those types from the
                // push.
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
                // Placeholder counts come from the two list sizes. getSelectionArgs receives the
                // modified ids first and the external type ids second, so argument positions match
                // the IN and NOT IN clauses. For example, 3 modified ids and 2 external types give
                // 3 then 2 arguments.
                val sql =
                    "SELECT * FROM workorder WHERE id IN (" + DbUtils.getWhereTokens(
                        modifiedWorkOrderIds.size
                    ) + ") AND workordertype_id NOT IN (" + DbUtils.getWhereTokens(
                        externalDomainItemTypes.size
                    ) + ')'
                // The argument order must stay modified ids first and external type ids second.
                // Swapping them would bind ids to the wrong clause.
                val args = DbUtils.getSelectionArgs(modifiedWorkOrderIds, externalDomainItemTypes)
                // Full rows are loaded because both the local ids (for the task) and the server
                // ids (for State) are needed.
                val unityDomainItems: MutableList<DomainItem> = WorkOrderTable.TABLE.rawQuery(
                    ArrayList<DomainItem>(),
                    false,
                    sql,
                    args
                )
                // Server ids of the orders about to be pushed are stored in State before the push
                // task is created.
                State.getInstance().setSyncingWorkOrderIds(unityDomainItems.map { d -> d.serverId })
                // If the task cannot be created, the block returns UNKNOWN and no push runs.
                val task: Task<SimpleTaskResult> = try {
                    TaskFactory.createWorkOrderPushTask("work order push",
                            State.getInstance().taskResultStore,
                            unityDomainItems.map { d -> d.id })
                } catch (e: TaskCreateException) {
                    return@callInTransaction SimpleTaskResult(ErrorStatus.UNKNOWN)
                }
                // The shared taskId points at the push while it runs. runTasks resets it to -1
                // once the step returns.
                taskId = task.id
                // Blocks the calling thread until the push task finishes, so everything that
                // follows sees its final result.
                val result = task.runSynchronously() as SimpleTaskResult

                val status: ErrorStatus = result.status
                // A non-success status is mapped through getSyncErrorResult together with the
                // payload. In that case the modified lists are left untouched.
                if (ErrorStatus.SUCCESS != status) {
                    return@callInTransaction getSyncErrorResult(status, result.payload)
                }
                // Pruning happens right after a successful status and before the payload is
                // inspected, so it still runs when individual work orders reported errors.
                clearModifiedWorkorderPreferences()
                val errors = result.payload
                // A non-empty payload holds errors from the push. A backup is made, and if the
                // payload unpacks to a UiMessage, its title and message become an UNKNOWN result.
                // Otherwise the step falls through to success.
                if (!TextUtils.isEmpty(errors)) {
                    LogUtils.e("Error(s) from work order push")
                    UploadUtil.createBackup()

                    val msg = UiMessage.unpackFromString(errors)
                    if (msg != null) {
                        return@callInTransaction SimpleTaskResult(
                            ErrorStatus.UNKNOWN,
                            msg.title,
                            msg.message
                        )
                    }
                }
                // Reached when the push succeeded and either no errors were reported or they could
                // not be unpacked.
                SimpleTaskResult(status)
            }
        } catch (ex: Exception) {
            UploadUtil.createBackup();
            SimpleTaskResult.FAILURE
        }
    }

    companion object {
        /**
         * Used by shouldCheckForWebMapRefresh when the WEB_MAP_UPDATE_INTERVAL_MINS global
         * parameter is missing.
         */
        private const val DEFAULT_WEB_MAP_UPDATE_INTERVAL_MINS = 240L

        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var instance : SyncServiceKt
    }

    /**
     * Checks downloaded configuration in a fixed order and returns the first failure. The checks
     * are: work order layers per module, domain values for mandatory fields, initial statuses of
     * work order types, and then classification validation, which is only logged. The true first
     * argument to the ConfigData queries is the same flag that downloadEsriAuthTokens passes as
     * tempDb.
     */
    fun verifyConfigData(userId: Long): SimpleTaskResult? {
        LogUtils.i("Verifying data...")

        /* Verify that each module with work order types has a visible work order layer. A module without a
         * visible basemap layer is only logged.
         */
        val userModules = ConfigData.queryModuleIdsForUser(true, userId)
        for (moduleId in userModules) {
            // Telog app modules skip the layer checks entirely.
            if (ConfigData.isTelogApp(true, moduleId)) continue

            val moduleMapLayers = ConfigData.queryModuleMapLayerSelections(true, moduleId)
            // A set, so a layer selected more than once by the module is queried only once.
            val mapLayerIds = HashSet<Long>()
            for (moduleMapLayer in moduleMapLayers) {
                mapLayerIds.add(moduleMapLayer.mapLayer.id)
            }
            // Both flags below need a layer that is viewable and of the exact type. A viewable
            // layer of another type does not count.
            val mapLayerMap = ConfigData.queryMapLayers(true, mapLayerIds)
            val hasVisibleBasemapLayers = mapLayerMap.values.any { it.isViewable && it.mapLayerType == MapLayer.MapLayerType.Base }
            val hasVisibleWorkOrderLayers = mapLayerMap.values.any { it.isViewable && it.mapLayerType == MapLayer.MapLayerType.WorkOrderDetail }

            // A one-element list, so the multi-module work order type query can be reused for a
            // single module.
            val tempModuleIds = ArrayList<Long>().apply { add(moduleId) }
            val moduleWorkOrderTypes = ConfigData.queryModuleParentAndChildWorkOrderTypes(true, tempModuleIds)
            // If the module has WorkOrders, it MUST have a visible WorkOrder layer
            if (moduleWorkOrderTypes.isNotEmpty() && !hasVisibleWorkOrderLayers) {
                val moduleData = Module.findById(true, moduleId)
                return SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE,
                        Platform.getInstance().getString(R.string.er_no_work_order_maplayers_for_module_title),
                        Platform.getInstance().getString(R.string.er_no_work_order_maplayers_for_module, moduleData.description))
            }
            // A missing visible basemap only produces a warning, and only when the module row can
            // be found.
            if (!hasVisibleBasemapLayers) {
                val moduleData = Module.findById(true, moduleId)
                if (moduleData != null) LogUtils.w("Module doesn't have an online basemap: " + moduleData.description)
            }
        }

        /* Verify that every mandatory field with a reference data table has domain values. */
        val moduleFormDefinitions = ConfigData.queryAllFormDefinitions(true)
        val validFormDefList = ArrayList<Long>()
        for (formDefinition in moduleFormDefinitions) {
            val mapLayerId = formDefinition.mapLayerId
            // if form definition is associated with invalid map layer, ignore domain verification for that layer
            if (mapLayerId == -1L) continue

            // A layer id that does not resolve is logged and skipped. It does not fail the
            // verification.
            val mapLayer = ConfigData.queryMapLayer(true, mapLayerId)
            if (mapLayer == null) {
                LogUtils.e("Form definition $formDefinition is not associated with any map layer")
                continue
            }

            /* ignore 'Offline Work Order Detail' map layers */
            /* ignore domain definition verification for domain map layer */
            if (MapLayer.MapLayerType.WorkOrderDetail == mapLayer.mapLayerType ||
                    MapLayer.MapLayerType.DomainItem == mapLayer.mapLayerType) {
                continue
            }
            /* if map layer has associated layer definition, add form definition id to list of valid one */
            val layerDefinition = ConfigDataKt.queryFeatureLayerDefinition(true, mapLayer.layerUrl, mapLayer.webMapLayerId)
            // Unlike a missing layer, a missing layer definition fails the whole verification at
            // once.
            if (layerDefinition == null) {
                LogUtils.e("Unexpected missing layer def for layer $mapLayer")
                return SimpleTaskResult.FAILURE
            }
            validFormDefList.add(formDefinition.id)
        }

        /* filter out the attribute definitions from all the valid form definitions */
        val attributeDefinitions = AttributeDefinition.findByFormDefinitionIds(true, moduleFormDefinitions.map { it.id })
        AttributeDefinition.updateChildAttributesForInactiveParent(true)

        /* check if any of the mandatory attributes from all valid form definitions have associated domain value */
        val mandatoryAttributeDefList = attributeDefinitions
                .filter { validFormDefList.contains(it.formDefinitionId) }
                .filter { it.isMandatory }
        for (attribute in mandatoryAttributeDefList) {
            val domainTable = attribute.referenceDataTable
            // Attributes with no reference data table have no domain to check.
            if (TextUtils.isEmpty(domainTable)) continue

            // The table is looked up with the true flag first and with false only when that comes
            // back empty. The step fails only when both are empty. For example, 0 rows with true
            // and 5 with false passes.
            var domainValues = ConfigData.queryDomainValues(true, domainTable)
            if (LogUtils.isLoggable(Log.VERBOSE)) {
                LogUtils.v("Found ${domainValues.size} domain value(s) from reference data table '$domainTable' for attribute $attribute")
            }
            if (domainValues.isEmpty()) {
                domainValues = ConfigData.queryDomainValues(false, domainTable)
                if (domainValues.isEmpty()) {
                    LogUtils.e("No domain value(s) found in reference data table '$domainTable' for attribute $attribute")
                    return SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE,
                            Platform.getInstance().getString(R.string.er_domain_values_missing_title),
                            Platform.getInstance().getString(R.string.er_domain_values_missing, attribute.columnName))
                }
            }
        }

        // A type whose initialStatusId is -1 is ignored. Any other id must be among the known
        // status ids. For example, a type with initial status 7 fails when the statuses are {1,
        // 2}.
        val alllWorkOrderTypes = ConfigData.queryAllWorkOrderTypes(true)
        val allWorkOrderStatusIds = ConfigData.queryAllWorkOrderStatusIds(true)
        val workorderTypesWithInvalidInitialStatuses = alllWorkOrderTypes
                .filter { it.initialStatusId != -1L }
                .filter { !allWorkOrderStatusIds.contains(it.initialStatusId) }

        if (workorderTypesWithInvalidInitialStatuses.isNotEmpty()) {
            // The log lists the offending initial status ids, not the type ids.
            LogUtils.e("Initial status for work order type not found in DB --- statuses ${workorderTypesWithInvalidInitialStatuses.map { it.initialStatusId }}")
            return SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE)
        }

        // Each classification is validated on its own. All messages are joined with newlines and
        // logged once, and they never fail the step.
        val domainItemClassificationDataList = ConfigData.queryAllDomainItemClassifications(true)
        val buffer = StringBuilder()
        for (domainItemClassification in domainItemClassificationDataList) {
            try {
                domainItemClassification.validate()
            } catch (e: DataValidationException) {
                buffer.append(e.message).append("\n")
            }
        }

        if (buffer.isNotEmpty()) LogUtils.et(buffer.toString())

        // Reached only when every blocking check above has passed.
        return SimpleTaskResult.SUCCESS
    }

    /**
     * Called with true when a sync starts and with false in its final cleanup.
     */
    abstract fun disableIdleTimer(disableTimer: Boolean)

    /**
     * Runs the tasks in order, including their follow-on tasks, and stops on cancellation or at the first
     * failure of a non-optional task.
     */
    suspend fun runTasks(tasks: Collection<SyncTaskParams>, userId: Long, applicationId: Long?): SimpleTaskResult {
        // Starts as FAILURE, so an empty task collection returns FAILURE rather than SUCCESS.
        var status = SimpleTaskResult.FAILURE
        var refreshRequired = false
        var counter = 0
        val totalTaskCount = tasks.size
        BaseUiUtils.getInstance().dismissProgress()
        for (syncTaskWrapper in tasks) {
            logElapsed("Task start: " + syncTaskWrapper.syncTask)

            // Percentage done before this task. For example, the third of five tasks gives 2 * 100
            // / 5 = 40. The else branch is never taken inside the loop because counter stays below
            // the size.
            val progress = if (counter < totalTaskCount) (counter * 100 / totalTaskCount) else 100
            postProgress(runSilently, userId, "", Platform.getInstance().getString(syncTaskWrapper.syncTask.progressMessageResId), progress)
            taskId = -1L
            // taskId is cleared before and after each task, so a cancellation never targets a task
            // that has already finished.
            status = runTask(syncTaskWrapper.syncTask, syncTaskWrapper.params, userId, applicationId)
            // The task's optional flag is copied onto its result, so the second break check can
            // read it from the result.
            status.isOptional = syncTaskWrapper.syncTask.isOptional
            // Refresh is OR-ed across all tasks and follow-on runs. Any one task asking for a
            // refresh is enough.
            refreshRequired = refreshRequired or status.isRefreshRequired
            taskId = -1L
            // Once a task asks to notify the user, the rest of the run stops being silent. Nothing
            // in this loop sets it back to true.
            runSilently = runSilently and !status.isNotifyUser
            // Cancellation overrides whatever the task returned, so callers see CANCELLED.
            if (cancelled) {
                status = SimpleTaskResult(WebServiceException.ErrorStatus.CANCELLED)
            }
            // Optional tasks that fail do not stop the loop. A non-optional failure or a
            // cancellation ends it and that result is returned.
            if (cancelled || (WebServiceException.ErrorStatus.SUCCESS != status.status && !syncTaskWrapper.syncTask.isOptional)) {
                break
            }
            // Follow-on tasks run recursively only after a successful SyncTaskResult. They share
            // progress reporting, the cancel flag and the silent flag with this run.
            if (status.status == WebServiceException.ErrorStatus.SUCCESS && status is SyncTaskResult) {
                if (status.hasFollowOnTasks()) {
                    val followOnResult = runTasks(status.followOnTasks, userId, applicationId)
                    refreshRequired = refreshRequired or followOnResult.isRefreshRequired
                    if (followOnResult.status != WebServiceException.ErrorStatus.SUCCESS) {
                        // A failed follow-on run replaces this task's result. The check below then
                        // uses the follow-on result's optional flag, which comes from the last
                        // follow-on task run.
                        status = followOnResult
                    }
                }
            }
            if (cancelled) {
                status = SimpleTaskResult(WebServiceException.ErrorStatus.CANCELLED)
            }
            // Second stop check after the follow-ons. Cancellation during them, or a non-optional
            // failure among them, ends the outer loop as well.
            if (cancelled || (WebServiceException.ErrorStatus.SUCCESS != status.status && !status.isOptional)) {
                break
            }
            logElapsed("Task end: " + syncTaskWrapper.syncTask)
            counter++
        }
        // The combined refresh flag is stored only on a successful final result. A failure result
        // keeps its own flag.
        if (status.status == WebServiceException.ErrorStatus.SUCCESS) {
            status.isRefreshRequired = refreshRequired
        }
        return status
    }

    // Checks whether the task may run and dispatches it to the matching download, push or pull step
    suspend fun runTask(
        syncTask: SyncService.SyncTask,
        params: Any?,
        userId: Long,
        applicationId: Long?
    ): SimpleTaskResult? {

        // The task check can veto the step. A veto returns a SUCCESS SyncTaskResult, so runTasks
        // carries on as if the task had run.
        try {
            val taskCheckResult = syncTask.taskCheck(
                userId,
                applicationId,
            )
            if (!taskCheckResult.canSync)
                return SyncTaskResult(Date(), com.welvavex.util.android.ws.WebServiceException.ErrorStatus.SUCCESS)

            // When the task needs a specific sub-tenant and the current token is for a different
            // one, the login pref and the credentials are updated and a new token is requested
            // before the step runs.
            if (taskCheckResult.subTenant != null) {
                // Any missing link in the chain gives null, which never equals the non-null
                // sub-tenant, so a new token is requested.
                val tokenObject = TokenManager.getInstance()?.tokenObject?.payload
                if (tokenObject?.subTenant != taskCheckResult.subTenant) {
                    LogUtils.i("SUBTENANT ${syncTask.name} runTask checkResult: $taskCheckResult need to get new token for subTenant")
                    //update sub tenant
                    PrefUtils.getInstance().setLongPref(
                        State.Prefs.pk_login_subtenant.name,
                        taskCheckResult.subTenant ?: -1L
                    )
                    val credentials = State.getInstance().credentials
                    credentials.subTenant = taskCheckResult.subTenant
                    // getting a new token for the sub tenant
                    LogUtils.i("SUBTENANT runTask getTokenObject: ${credentials.subTenant}")
                    TokenManager.getInstance()
                        .getTokenObject(credentials)
                }
            }

            // Dispatch on the task. Branches that use return leave runTask directly. The others
            // hand their result back through result.
            val result = when (syncTask) {

                SyncService.SyncTask.PREPARE_CONFIG_DB -> prepareConfigDb()

                SyncService.SyncTask.CHECK_SERVER_VERSION -> checkServerVersion()

                SyncService.SyncTask.CHECK_APPLICATION_VERSIONS -> checkApplicationVersions(
                    userId
                )

                SyncService.SyncTask.CHECK_LAST_UPDATE_USERS -> checkLastUpdateUsers(userId)

                SyncService.SyncTask.COPY_USER_ASSIGNED_MODULES -> copyUserAssignedModules(
                    userId
                )

                // The token is deleted before a new one is requested, so a failed request leaves
                // no token. A WebServiceException becomes a FAILURE result, and success returns
                // without passing through result.
                SyncService.SyncTask.REFRESH_UNITY_TOKEN -> {
                    TokenManager.getInstance().deleteToken()
                    try {
                        TokenManager.getInstance()
                            .getToken(State.getInstance().credentials)
                    } catch (wsEx: WebServiceException) {
                        LogUtils.e("Error requesting Unity token", wsEx)
                        return SyncTaskResult(
                            Date(),
                            com.welvavex.util.android.ws.WebServiceException.ErrorStatus.FAILURE
                        )
                    }
                    return SimpleTaskResult.SUCCESS
                }

                SyncService.SyncTask.DOWNLOAD_USERS -> downloadUsers()

                SyncService.SyncTask.DOWNLOAD_USER_GROUPS -> downloadUserGroups()

                SyncService.SyncTask.GLOBAL_PARAMETERS -> downloadGlobalParameters(
                userId)

                SyncService.SyncTask.ORGANISATION_DATA -> downloadOrganisationData()

                SyncService.SyncTask.MODULES -> {
                    downloadModules(
                        userId,
                        params)
                }

                SyncService.SyncTask.DOMAIN_ITEM_CLASSIFICATIONS -> {
                    downloadDomainItemClassifications(
                        userId,
                        params
                    )
                }

                SyncService.SyncTask.WORK_ORDER_TYPES -> downloadWorkOrderTypes()

                SyncService.SyncTask.SCRIPTS -> downloadScripts()

                SyncService.SyncTask.ORGANISATIONAL_UNITS -> downloadOrganisationalUnits()

                SyncService.SyncTask.MODULE_ICONS -> downloadModuleIcons()

                SyncService.SyncTask.DOMAINS -> downloadDomains()

                // Full configuration token download: fixed client id, temp database, all map
                // layers. It also replaces the shared token map, so the later form-only call can
                // reuse it.
                SyncService.SyncTask.ESRI_AUTH_TOKEN -> downloadEsriAuthTokens(
                    "ref.ArcGIS_AndroidSDK",
                    true,
                    false
                )

                SyncService.SyncTask.ESRI_BASE_LAYER_DEF -> downloadEsriBaseLayerDefs()

                SyncService.SyncTask.ESRI_FEATURE_LAYER_DEFS -> downloadEsriFeatureLayerDefs(
                    userId
                )

                SyncService.SyncTask.WORK_ORDER_FORM_DEFINITION -> downloadWorkOrderFormDefinition()

                SyncService.SyncTask.STATUS_GROUPS -> downloadStatusGroups()

                // Web map shims are built into the temp database here. CITYWORKS_MAP_CONFIG_PULL
                // calls the same step with false.
                SyncService.SyncTask.DOWNLOAD_WEBMAP_CONFIG_TMP -> downloadWebMapConfigForModule(
                    userId,
                    true
                )

                // Runs after the configuration downloads. Its first failure is what runTasks sees.
                SyncService.SyncTask.VERIFY_CONFIG_DATA -> verifyConfigData(userId)

                SyncService.SyncTask.VERIFY_ORGUNIT_RELATIONSHIP -> verifyOrgUnitRelationShip()

                SyncService.SyncTask.FINISH_CONFIG_DB -> copyConfigDb(userId)

                SyncService.SyncTask.ARTIFACTS -> downloadArtifactList(userId)

                SyncService.SyncTask.ARTIFACTS_AUTO_DOWNLOAD -> autoDownloadArtifacts(
                    userId,
                    syncTask
                )

                SyncService.SyncTask.FINISH_UPDATE_DB -> finishUpdateDb()

                SyncService.SyncTask.DOWNLOAD_NTRIP_SERVERS -> downloadNtripServers()

                SyncService.SyncTask.DOWNLOAD_POSITIONING_CONFIGURATION -> downloadPositioningConfiguration()

                SyncService.SyncTask.COPY_POSITIONING_CONFIG -> copyPositioningConfigTables()

                SyncService.SyncTask.DOWNLOAD_GLOBAL_PARAMETERS -> downloadGlobalParameters(
                    userId
                )

                SyncService.SyncTask.COPY_GLOBAL_PARAMETERS -> copyGlobalParametersTable()

                SyncService.SyncTask.DOWNLOAD_GEODATABASE -> downloadGeodatabases(
                    false,
                    userId
                )

                SyncService.SyncTask.DOWNLOAD_GEODATABASE_TMP -> downloadGeodatabases(
                    true,
                    userId
                )

                SyncService.SyncTask.ARCGIS_CREATE_LOCAL_GEODATABASE -> arcgisCreateLocalGeodatabase(
                    userId
                )

                // Runs inside its own work.db transaction.
                SyncService.SyncTask.WORK_ORDER_PUSH -> workOrderPush()

                SyncService.SyncTask.DELETE_FORMS_PUSH -> deleteFormsPush()

                // Attachment push, pull and download each choose between Amazon S3 and Esri
                // storage each time they run.
                SyncService.SyncTask.ESRI_ATTACHMENT_PUSH -> {
                    if (AttachmentData.isAmazonS3Storage())
                        awsAttachmentPush() else
                        esriAttachmentPush()
                }

                SyncService.SyncTask.ASSET_TYPES_PULL -> assetTypesPull()

                SyncService.SyncTask.WORK_ORDER_PULL -> workOrderPull(userId)

                SyncService.SyncTask.CHECK_AND_SYNC_TELOG_TASKS -> checkAndSyncTelogTasks(userId)

                SyncService.SyncTask.TELOG_CONFIG_PULL -> telogConfigPull(userId)

                // The sub-tenant from the task check is passed on, so the sites pull matches the
                // token switched above.
                SyncService.SyncTask.TELOG_SITES_PULL -> {
                    telogSitesPull(userId, taskCheckResult.subTenant)
                }

                SyncService.SyncTask.TELOG_SITETYPES_PULL -> telogSiteTypesPull(userId)

                SyncService.SyncTask.TELOG_GROUPS_PULL -> telogGroupsPull(userId)

                SyncService.SyncTask.TELOG_RTU_PULL -> telogRTUPull(userId)

                SyncService.SyncTask.TELOG_BATTERY_REPLACEMENT_UPDATE -> telogPostBatteryReplacementInfo(userId)

                SyncService.SyncTask.TELOG_MEASUREMENTS_PULL -> TelogSync.pullTelogMeasurements(userId)

                SyncService.SyncTask.TELOG_SENSOR_CHANNELS_PULL -> TelogSync.pullTelogSensorChannels(
                    userId
                )

                SyncService.SyncTask.TELOG_ATTACHMENTS_PULL -> TelogSync.pullTelogAttachments(userId)

                SyncService.SyncTask.TELOG_ATTACHMENTS_PUSH -> TelogSync.pushTelogAttachments(userId)

                SyncService.SyncTask.TELOG_ATTACHMENTS_UPLOAD -> telogAttachmentsUpload()

                SyncService.SyncTask.FINISH_TELOG_SYNC -> finishTelogSync(userId)

                SyncService.SyncTask.LEAK_ALERTS_PULL -> leakAlertsPull(userId)

                // Form-only token download with no client id and the live database. It returns
                // early when this run has already built the token map.
                SyncService.SyncTask.ESRI_FORMS_AUTH_TOKEN -> downloadEsriAuthTokens(
                    null,
                    false,
                    true
                )
                SyncService.SyncTask.ESRI_ATTACHMENT_PULL -> {
                    if (AttachmentData.isAmazonS3Storage())
                        awsAttachmentPull(userId) else
                        esriAttachmentPull()
                }

                SyncService.SyncTask.ESRI_ATTACHMENT_DOWNLOAD -> {
                    if (AttachmentData.isAmazonS3Storage())
                        awsAttachmentDownload() else
                        esriAttachmentDownload()
                }

                SyncService.SyncTask.REFRESH_WEBMAP_CONFIG -> refreshWebMap()

                // Sets the Cityworks status that every later Cityworks step checks. Without a
                // Cityworks application, the status is non-operational and those steps return
                // SUCCESS without doing anything.
                SyncService.SyncTask.CITYWORKS_LICENCE_CHECK -> {
                    if (!CityworksConfig.isCityworksApplicationAvail()) {
                        CityworksUserSync.cityworksStatus = CityworksOperationalState(false)
                        return SimpleTaskResult.SUCCESS
                    }
                    val simpleDateFormat = SimpleDateFormat("HH:mm:ss")
                    LogUtils.i("Cityworks Sync Start: ${simpleDateFormat.format(Date(System.currentTimeMillis()))}")
                    val service = CityworksAPIService(BaseUrlHelper.getBaseUrl())
                    CityworksUserSync.checkCityworksStatus(service)
                    // Keeps the sequence at or below -50001. For example, a next value of -20 is
                    // above -50000, so the sequence is reset to -50001, while a next value of
                    // -60000 is left alone.
                    if (Sequence.getNextVal() > -50000L) {
                        Sequence.updateSequence(-50001L)
                    }
                    SyncTaskResult(Date(), com.welvavex.util.android.ws.WebServiceException.ErrorStatus.SUCCESS)
                }

                // Runs its steps in a fixed order: user details, map service configuration, web
                // map shims and tokens for the live database, feature layer definitions, optional
                // geodatabase generation, layer names, then the Cityworks inserts. The results of
                // the inner calls are not checked.
                SyncService.SyncTask.CITYWORKS_MAP_CONFIG_PULL -> {
                    // If cityworks is not operational skipping
                    if (!CityworksUserSync.cityworksStatus.isCityworksLicenced) {
                        return SimpleTaskResult.SUCCESS
                    }

                    val service = CityworksAPIService(BaseUrlHelper.getBaseUrl())
                    CityworksUserSync.downloadCityworksUserDetails(service)
                    val hasSyncEnabledWebmap: Boolean =
                        MapServiceConfigurations.syncMapServiceConfiguration(service)
                    downloadWebMapConfigForModule(userId, false)
                    downloadEsriAuthTokens(
                        "ref.ArcGIS_AndroidSDK",
                        false,
                        false
                    )
                    downloadEsriFeatureLayerDefs(userId, false)
                    if (hasSyncEnabledWebmap) {
                        val cityworksModule = CityworksConfig.findCityworksModule()
                        // -1 is used when no Cityworks module exists, so the layer query below
                        // gets an id that matches no module.
                        val cityworksApplicationId = cityworksModule?.id ?: -1L
                        val moduleMapLayers =
                            ConfigData.queryModuleMapLayersByModuleIds(
                                false,
                                listOf(cityworksApplicationId)
                            )
                        val mapLayerIds: ArrayList<Long> = arrayListOf()
                        for (moduleMapLayer in moduleMapLayers)
                            mapLayerIds.add(moduleMapLayer.mapLayer.id)
                        val mapLayers =
                            ConfigData.queryMapLayers(false, mapLayerIds)
                        // Feature layers are selected by a case-insensitive match on layerType.
                        // Each distinct service URL is sent once to geodatabase generation.
                        val list = mapLayers.keys
                            .filter { it.layerType.equals("ArcGISFeatureLayer", ignoreCase = true) }
                            .map { it.serviceUrl }.distinct()
                        GenerateGeodatabase.instance?.initiateGeodatabaseGeneration(list as List<String>)
                    }

                    // update the Cityworks map layer names
                    MapServiceConfigurations.updateCityworksMapLayerNames(service)

                    CityworksConfig.deleteCityworksConfigsReceivedFromUnityServer()

                    InspectionConfigurations.insertInspectionDomainItemClassification()
                    WorkOrderConfigurations.insertClassificationAndRelatedConfigs()
                    ServiceRequestConfigurations.insertServiceRequestDomainItemClassification(
                        userId
                    )
                    InspectionConfigurations.insertMapConfig()
                    ServiceRequestConfigurations.insertMapConfig()

                    // Cancellation is checked only after all work above. A cancelled run also
                    // cancels the geodatabase tasks started earlier.
                    if (isCancelled()) {
                        GenerateGeodatabase.instance?.cancelTasks()
                        SyncTaskResult(
                            Date(),
                            com.welvavex.util.android.ws.WebServiceException.ErrorStatus.CANCELLED
                        )
                    } else
                        SyncTaskResult(
                            Date(),
                            com.welvavex.util.android.ws.WebServiceException.ErrorStatus.SUCCESS
                        )
                }

                // Asset groups and entity types, Cityworks configuration and employee permissions
                // are fetched in that order with one API service. The result is always SUCCESS
                // unless one of the calls throws.
                SyncService.SyncTask.CITYWORKS_CONFIG_PULL -> {
                    // If cityworks is not operational skipping
                    if (!CityworksUserSync.cityworksStatus.isCityworksLicenced) {
                        return SimpleTaskResult.SUCCESS
                    }

                    val service = CityworksAPIService(BaseUrlHelper.getBaseUrl())

                    CommonConfigSync.downloadAssetGroupsAndEntityTypes(service)
                    CommonConfigSync.downloadCityworksConfig(service)
                    CommonConfigSync.fetchAndPersistEmployeePermissions(service)

                    SyncTaskResult(Date(),
                        com.welvavex.util.android.ws.WebServiceException.ErrorStatus.SUCCESS)
                }

                // Several calls feed each other. Inspection and service request templates, with
                // the universal custom fields, must be fetched before crew cost and activity
                // templates can be persisted. The map layers and both template maps are passed to
                // the final layer linking.
                SyncService.SyncTask.CITYWORKS_TEMPLATES_PULL -> {
                    // If cityworks is not operational skipping
                    if (!CityworksUserSync.cityworksStatus.isCityworksLicenced) {
                        return SimpleTaskResult.SUCCESS
                    }

                    val service = CityworksAPIService(BaseUrlHelper.getBaseUrl())
                    // The stored employee sid is converted to Int for the Cityworks calls below.
                    val employeeSid = State.getInstance().currentCityworksEmployeeSid.toInt()
                    val mapLayers = CommonUtil.getMapLayers()
                    // Layer names are deduplicated, so each is queried once for templates.
                    val layerName = mapLayers.map { it.layerName }.distinct()

                    // Fetch inspection template
                    val inspectionTemplateLayerMap =
                        InspectionTemplatesSync.fetchTemplates(service, layerName)

                    val universalCustomFields =
                        CommonConfigSync.fetchUniversalCustomFields(service)

                    // Templates shared by several layers appear once after toSet.
                    val listOfInspection =
                        inspectionTemplateLayerMap.values.flatten().toSet().toList()
                    val listOfSR = mutableListOf<ProblemLeafBase>()

                    val srTemplateList =
                        CWServiceRequestTemplate.findAllTemplates()
                    val problemSids = srTemplateList.map { it.problemSid }
                    // Service request templates are fetched only when local templates give problem
                    // sids. Otherwise an empty list goes to the persist call.
                    if (problemSids.isNotEmpty())
                        listOfSR.addAll(
                            ServiceRequestTemplateSync.fetchServiceRequestTemplates(
                                service,
                                problemSids
                            )
                        )

                    CommonConfigSync.fetchAndPersistCrewCostAndActivityTemplates(
                        service,
                        employeeSid,
                        userId,
                        listOfInspection,
                        listOfSR,
                        universalCustomFields
                    )

                    // Fetch Work Order Templates
                    val woTemplateLayerMap =
                        WorkOrderTemplatesSync.fetchWoTemplateBases(service, layerName)
                    // Work order templates from all layers, flattened without deduplication.
                    val listOfWo = woTemplateLayerMap.values.flatten()

                    //persist work order details and configs
                    WorkOrderTemplatesSync.persistWorkOrderTemplates(listOfWo, userId)

                    //Fetch the static custom field codeTypes
                    val customFieldMap =
                        CustomFieldConfig.fetchAndPersistCustomFieldAttributes(service)
                    CommonConfigSync.fetchAndPersistCustomFieldsCodeTypes(
                        service,
                        customFieldMap,
                        universalCustomFields
                    )

                    WorkOrderConfigurations.persistWorkorderUniversalCustomFields(
                        universalCustomFields
                    )

                    CommonUtil.persistDomainItemTypeMapLayer(
                        mapLayers,
                        inspectionTemplateLayerMap,
                        woTemplateLayerMap
                    )

                    SyncTaskResult(Date(),
                        com.welvavex.util.android.ws.WebServiceException.ErrorStatus.SUCCESS)
                }

                SyncService.SyncTask.CITYWORKS_WORK_ACTIVITIES_UPLOAD -> {
                    // If cityworks is not operational skipping
                    if (!CityworksUserSync.cityworksStatus.isCityworksLicenced) {
                        return SimpleTaskResult.SUCCESS
                    }

                    val service = CityworksAPIService(BaseUrlHelper.getBaseUrl())
                    AllActivitySync.push(service)
                    SyncTaskResult(
                        Date(),
                        com.welvavex.util.android.ws.WebServiceException.ErrorStatus.SUCCESS
                    )
                }

                // Unlike the other Cityworks branches, this one returns the attachment sync's own
                // result.
                SyncService.SyncTask.CITYWORKS_ATTACHMENT_PUSH -> {
                    // If cityworks is not operational skipping
                    if (!CityworksUserSync.cityworksStatus.isCityworksLicenced) {
                        return SimpleTaskResult.SUCCESS
                    }
                    //Push attachment file to cityworks
                    val service = CityworksAPIService(BaseUrlHelper.getBaseUrl())
                    AttachmentsSync.cityworksAttachmentPush(service)
                }

                SyncService.SyncTask.CITYWORKS_ACTIVITIES_PULL -> {
                    // If cityworks is not operational skipping
                    if (!CityworksUserSync.cityworksStatus.isCityworksLicenced) {
                        return SimpleTaskResult.SUCCESS
                    }

                    val service = CityworksAPIService(BaseUrlHelper.getBaseUrl())
                    val employeeSid =
                        State.getInstance().currentCityworksEmployeeSid.toInt()
                    AllActivitySync.sync(service, userId, employeeSid)
                    SyncTaskResult(
                        Date(),
                        com.welvavex.util.android.ws.WebServiceException.ErrorStatus.SUCCESS
                    )
                }

                // Closes the Cityworks run, whose start time CITYWORKS_LICENCE_CHECK logs, by
                // logging the finish time.
                SyncService.SyncTask.CITYWORKS_SYNC_COMPLETE -> {
                    val simpleDateFormat = SimpleDateFormat("HH:mm:ss")
                    LogUtils.i("Cityworks Sync Finish: ${simpleDateFormat.format(Date(System.currentTimeMillis()))}")
                    LogUtils.i("")
                    SimpleTaskResult.SUCCESS
                }

                SyncService.SyncTask.FINISH_WORK_DB -> finishWorkDb(userId)

                SyncService.SyncTask.SYNC_COMPLETE -> syncComplete()
            }
            return result
        } catch (sqlError: SQLException) {
            LogUtils.e(
                "Unexpected SQLException in ConfigSyncService $syncTask task",
                sqlError
            )
            return SimpleTaskResult.FAILURE
        } catch (ex: RuntimeException) {
            if (ex is HttpClientErrorException) {
                LogUtils.e(
                    "Unexpected HttpClientErrorException in ConfigSyncService $syncTask task",
                    ex
                )
                // Only a 401 during TELOG_CONFIG_PULL gets its own result. Every other HTTP client
                // error is logged again as a RuntimeException and becomes FAILURE.
                if (syncTask == SyncService.SyncTask.TELOG_CONFIG_PULL && ex.statusCode == HttpStatus.UNAUTHORIZED) {
                    // tell the rest of the code that we are unauthorized for telog
                    return SimpleTaskResult.UNAUTHORIZED_TELOG
                }
            }
            LogUtils.e(
                "Unexpected RuntimeException in ConfigSyncService $syncTask task",
                ex
            )
            return SimpleTaskResult.FAILURE
        }
    }

    /*
    * Removes stale entries from the State modified lists.
    * */
    fun clearModifiedWorkorderPreferences() {
        // clear related work order ids if the parent is missing or the parent work order is not a draft
        val staleChildWorkorderIds = ArrayList<Long>()
        // Completed form ids of kept child work orders. The final step removes every other
        // modified form id from State.
        val preserveCompletedformsIds = ArrayList<Long>()
        // A child id is stale when it has no parent relation, when its parent row is missing, or
        // when the parent is not a draft, unless the parent id equals the one compared constant.
        // Children that are kept contribute their COMPLETE form ids to the preserved list.
        for (childWorkOrderId in State.getInstance().modifiedRelatedWorkOrderIds) {
            // Null entries in the list are skipped by let.
            childWorkOrderId?.let {
                val parentId = DomainItemRelationship.getParentId(childWorkOrderId)
                if (parentId == null) {
                    staleChildWorkorderIds.add(childWorkOrderId)
                    return@let
                }
                val domainItem = DomainItem.findById(parentId)
                if (domainItem == null) {
                    LogUtils.i("Parent domain item missing (probably a bug that it got into this state), removing child domain item id from modified list $childWorkOrderId")
                    staleChildWorkorderIds.add(childWorkOrderId)
                    return@let
                }
                // With a parent id other than the constant and a parent in any status but DRAFT,
                // the child is dropped. A draft parent, or the constant, keeps it.
                if (parentId != -9223372036854775688L && domainItem.status != BaseDomainItem.Status.DRAFT) {
                    LogUtils.i("Removing child domain item id from modified list $childWorkOrderId")
                    staleChildWorkorderIds.add(childWorkOrderId)
                    return@let
                } else {
                    // preserving the completed forms of this child work order
                    preserveCompletedformsIds.addAll(FormData.findFormIdsForWorkOrderIdAndStatus(listOf(childWorkOrderId), BaseDomainItem.Status.COMPLETE))
                    return@let
                }
            }
        }
        if (staleChildWorkorderIds.isNotEmpty()) {
            State.getInstance().removeModifiedRelatedWorkOrderId(staleChildWorkorderIds)
        }

        //clear work order id from state preferences if missing locally, or already on the server and not a draft
        val staleWorkorderIds = ArrayList<Long>()
        // A top-level id is kept only when its row exists and either has no server id yet or is
        // still a draft. Anything else is removed, including ids whose rows are gone.
        for (workOrderId in State.getInstance().modifiedWorkOrderIds) {
            val domainItem = DomainItem.findById(workOrderId)

            if (domainItem != null && (domainItem.serverId == null || domainItem.status == BaseDomainItem.Status.DRAFT)) {
                continue
            }
            staleWorkorderIds.add(workOrderId)
        }
        if (staleWorkorderIds.isNotEmpty()) {
            // The State list is cast to a mutable list, pruned and written back through the setter
            // so the change is stored.
            val modifiedWorkorderIds = State.getInstance().modifiedWorkOrderIds as MutableList<Long>
            modifiedWorkorderIds.removeAll(staleWorkorderIds)
            State.getInstance().setModifiedWorkOrderIds(modifiedWorkorderIds)
        }
        // clear formIds from state preferences unless they are preserved completed forms
        State.getInstance().removeModifiedFormIds(State.getInstance().modifiedFormIds.filter { it ->
            !preserveCompletedformsIds.contains(
                it
            )
        })
    }


    /**
     * Downloads the work order form definitions that are missing locally or out of date.
     * @return SimpleTaskResult representing result of WS call.
     */
    protected open suspend fun downloadWorkOrderFormDefinition(): SimpleTaskResult? {

        // Collects form definition ids from work order types and classifications, plus cached
        // shallow ids that need a version check. Every id without a matching local version gets
        // its own download task. Shallow entries are deleted and the combined task result is
        // returned.
        LogUtils.i("Launching new task to retrieve work order form definition")
        // Get list of Form Definitions from the classifications on local WorkOrderTypes
        val fdsFromClassifications = HashSet<Long>()
        // Every local work order type contributes its form definition id. Classifications below
        // contribute only ids greater than 0.
        val workOrderTypes = ConfigData.queryOldWorkOrderTypes(true)

        for (workOrderType in workOrderTypes) {
            fdsFromClassifications.add(workOrderType.formDefinitionId)
        }

        // Get list of Form Definitions from the domain item classifications
        val domainItemClassifications = DomainItemClassification.findAll(true)

        for (classification in domainItemClassifications) {
            if (classification.formDefinition > 0) {
                fdsFromClassifications.add(classification.formDefinition)
            }
        }

        // Get list of Form Definitions that were cached and need to be validated
        val fdsToValidateWithVersions = ArrayList<Long>()
        // Cached shallow ids that no type or classification refers to are validated against server
        // versions. The others are checked with no fetched version.
        val formDefinitionIds = ConfigData.queryShallowFormDefinitionIds(true)

        for (fdId in formDefinitionIds) {
            // Filter out form definition from Work Order Types
            if (!fdsFromClassifications.contains(fdId)) {
                fdsToValidateWithVersions.add(fdId)
            }
        }

        val configTaskCallbacks = HashSet<ConfigTaskCallback>()
        val id = "work order form definition"


        val fdsNeedUpdate : HashSet<Long> = HashSet()
        // Fetch the server versions of the cached form definitions, one call per id
        val fetchedFormDefinitions = fetchFormDefinitionVersions(fdsToValidateWithVersions.toSet())
        // The union of the two collections. lastVersion is null when no fetched model has that id,
        // and formDefinitionExists then decides with a null version.
        for(fdId in fdsFromClassifications + fdsToValidateWithVersions){
            val lastVersion = fetchedFormDefinitions[fdId]?.version
            // If version is different from server add to update list
            if(!ConfigData.formDefinitionExists(fdId, lastVersion)){
                fdsNeedUpdate.add(fdId)
            }
        }

        // Launch a task for each form definition that needs an update
        for (clsFormDefinitionId in fdsNeedUpdate) {

            // Each task is named by appending the id to the group name. For example, 42 gives
            // "work order form definition42".
            val task : Task<SimpleTaskResult>
            try {

                    task = TaskFactory.createWorkOrderFormDefinitionTask(
                        id + clsFormDefinitionId,
                        State.getInstance().taskResultStore,
                        clsFormDefinitionId,true
                    )


            } catch (e: TaskCreateException) {
                // A creation failure returns UNKNOWN at once. Tasks already started keep running
                // and the shallow entries are not deleted.
                return SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN)
            }

            // One callback per started task. getGroupResult combines them under the group id.
            val callback = ConfigTaskCallback(-1, -1)

            configTaskCallbacks.add(callback)
            task.startNewTask(callback)
        }

        // Shallow entries are deleted after all tasks have started and before their combined
        // result is read.
        ConfigData.deleteShallowFormDefinitionEntries()
        return getGroupResult(id, configTaskCallbacks)
    }

    /**
     * get form definition version by reading form definition JSON
     */
    private suspend fun fetchFormDefinitionVersions(formDefinitionIds : Set<Long>):Map<Long, FormDefinitionModel> {

        // Node API URL derived from the data server URL in State.
        val unityApiService = UnityAPIService.getNodeAPIURLFromBaseUrl(State.getInstance().dataServerUrl).let {
            UnityService(it)
        }
        val formDefinitionMap = mutableMapOf<Long, FormDefinitionModel>()

        // One request per id, made one after another. Failed or empty responses are skipped, so
        // those ids are simply missing from the map.
        for (fId in formDefinitionIds){
            val result = unityApiService.fetchFormDefinition("formdefinitions/",fId)
            if(result.isSuccess && result.value !=null && result.value?.isNotEmpty() == true){
                // Only the first element of the response is used. It is keyed by the id in the
                // model, not by the requested id.
                val formDefinitionModel = result.value?.get(0)!!
                formDefinitionMap[formDefinitionModel.id] = formDefinitionModel
            }
        }
        return formDefinitionMap
    }

    /**
     * Runs the Telog check task on the calling thread and returns its result unchanged.
     */
    private fun checkAndSyncTelogTasks(userId : Long): SimpleTaskResult {
        val checkTelogTask =
            com.welvavex.unity.ws.CheckAndSyncTelogTask.create(
                "Check And Sync Telog Tasks",
                State.getInstance().taskIdGenerator,
                State.getInstance().taskResultStore, userId
            )
        return checkTelogTask.runSynchronously() as SimpleTaskResult
    }
    /**
     * A failed or null pull is only logged. The last-update pref is set to the run's start date
     * only on success, and the step always returns SUCCESS.
     */
    private fun assetTypesPull(): SimpleTaskResult {
        LogUtils.i("Sync pull Asset Types...")
        val asstTypesTask =
            AssetTypesPullTask()

        val pullResult = asstTypesTask.runSynchronously()
        if (pullResult == null || pullResult.status != WebServiceException.ErrorStatus.SUCCESS) {
            LogUtils.e("Cannot fetch Asset types")
        } else {
            PrefUtils.getLocalInstance().setDatePref(
                UserSpecificPrefs.pk_last_update_asset_types.name,
                syncStartDate
            )
        }
        return SimpleTaskResult.SUCCESS
    }

    /**
     * Runs only when the user has Telog work order types. A failed pull is logged and the step
     * still returns SUCCESS. Exceptions, such as a 401 handled in runTask, propagate.
     */
    private fun telogConfigPull(userId : Long): SimpleTaskResult {
        val telogWorkOrders = ConfigData.getTelogWorkOrderTypes(userId)
        if(telogWorkOrders.isNotEmpty()) {
            LogUtils.i("Sync pull telog Config...")
            val telogConfigPullTask =
                com.welvavex.unity.ws.TelogConfigPullTask(
                    userId
                )

            val pullResult = telogConfigPullTask.runSynchronously()

            if (pullResult.status != WebServiceException.ErrorStatus.SUCCESS) {
                LogUtils.e("Cannot fetch WKID for telog...Using 4326 for telog data")
            }
        }
        return SimpleTaskResult.SUCCESS
    }
    fun getESRIAuthTokenURLForService(serviceUrl: String): String? {
        // ESRI service url common to all other arcgis rest api
        val urlPart = "/rest/"
        // index of "/rest/".So split before it
        val splitPoint = serviceUrl.lastIndexOf(urlPart)
        if (splitPoint < 0) return null
        // Base url to make rest api to get info and find auth token url
        val restInfoUrl = serviceUrl.substring(0, splitPoint)
        val restInfoTask = JsonModelTask(
            ArcgisRestInfoModel::class.java, "Getting info",
            restInfoUrl, "/rest/info?f=pjson", null
        )
        return try {
            val model = restInfoTask.getJsonObjectResponse(null,null, 0L)
            if (model != null) {
                 // When authInfo or its tokenServicesUrl is missing, the String cast throws, the
                 // catch below logs it and null is returned.
                 model.authInfo?.get("tokenServicesUrl") as String
            } else {
                LogUtils.e("Unable to get arcgis auth token url for service $serviceUrl")
                null
            }
        } catch (e: Exception) {
            LogUtils.e("Unable to get arcgis auth token url for service $serviceUrl  exception ${e.message}")
            null
        }
    }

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
        // A form-only call reuses the map when this run has already built it, since sync() clears
        // it at the start. Every other call replaces the shared map with an empty one.
        if (formLayersOnly && authTokenMap != null) {
            return SimpleTaskResult.SUCCESS
        } else {
            authTokenMap = HashMap()
        }

        val mapLayers: Set<MapLayer>
        // Form-only mode uses the form map layers. Otherwise all map layers come from the chosen
        // database. A set removes duplicate layers.
        mapLayers = if (formLayersOnly) {
            val allFormLayers = SyncService.queryAllFormMapLayers(tempDb)
            HashSet(allFormLayers.values)
        } else {
            val mapLayerList = ConfigData.queryAllMapLayers(tempDb)
            HashSet(mapLayerList)
        }

        // get unique auth credentials that need token downloaded (some layers might have same creds)
        val authCredentialSet = HashSet<AuthCredentials>()
        val cachedServices = HashMap<String, Boolean>()
        // Layers on cached services or on Unity services need no token. Credentials shared by
        // several layers end up in the set only once.
        for (layer in mapLayers) {
            val cached = isCached(cachedServices, layer.mapService.restUrl)
            val unityService = isUnityService(layer.mapService.restUrl)
            if (!cached && !unityService) {
                val authCredentials = layer.authCredentials
                if (authCredentials != null) {
                    authCredentialSet.add(authCredentials)
                }
            }
        }

        // With nothing to fetch, the shared map stays empty and the step succeeds.
        if (authCredentialSet.isEmpty()) {
            return SimpleTaskResult.SUCCESS
        }

        LogUtils.i("Launching new task to retrieve " + authCredentialSet.size + " ArcGIS auth tokens")

        val taskName = "map authentication token"
        val callbacks = HashSet<SyncService.ConfigTaskCallback>()
        // Local synchronized map that the concurrently started tasks write into. It shadows the
        // field and is merged into it after all tasks report.
        val authTokenMap = Collections.synchronizedMap(HashMap<AuthCredentials, String>())


        for (authCredential in authCredentialSet) {
            LogUtils.i("Launching new task to retrieve ArcGIS auth token for $authCredential")
            val task: Task<SimpleTaskResult>
            try {
                // A null client id is passed to the task as an empty string.
                task = DownloadEsriAuthTokensTask(taskName, authCredential, clientId ?: "", this, authTokenMap,
                        State.getInstance().taskIdGenerator, State.getInstance().taskResultStore)
            } catch (ignore: TaskCreateException) {
                // A creation failure returns UNKNOWN. Tokens from tasks already started are not
                // merged into the shared map.
                return SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN)
            }

            val callback = SyncService.ConfigTaskCallback(0)
            callbacks.add(callback)
            task.startNewTask(callback)
        }

        val result = getGroupResult(taskName, callbacks)
        // Merged only after getGroupResult returns, so later steps see every token fetched in this
        // call.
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
        // For each module of the user that has a web map config and needs a shim, downloads the
        // web map and builds its layers. A 498 or 499 error code, which createShimForWebMapConfig
        // treats as an invalid token, prompts the user and fails the step. Other errors are
        // recorded per module and the loop continues.
        var moduleWebMapConfig: ModuleWebMapConfig?
        val moduleids = ConfigData.queryModuleIdsForUser(tempdb, userId)

        // The organisation and its description must both be non-null, or the !! operators throw.
        val organisation = DeviceGlobalData.getOrganisation()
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
                if (createdShimResponse.errorCode == 498 || createdShimResponse.errorCode == 499) {
                    BaseAgoUtils.instance.promptUserInputNeeded(true)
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
        // Downloads the web map JSON, records its layers and tables, builds internal and basemap
        // layers, then writes webMapEnabled, the extent and the last modified time to the module's
        // row. A 498 or 499 download error returns at once and leaves the row untouched.
        val webMapId = moduleWebMapConfig.webMapId as String

        var createShimResponse = true
        var webMapDefaultExtent: String? = null
        var lastModified: Long? = null

        val webmapConfigResponse = downloadWebMapConfigJson(webMapId, baseUrl)

        // Any other download failure still reaches the row update below, which then writes
        // webMapEnabled false with a null extent and null timestamp.
        if (webmapConfigResponse.isFailure) {
            createShimResponse = false
            if (webmapConfigResponse.errorCode == 498 || webmapConfigResponse.errorCode == 499) {
                // Sets the shared flag on TokenManager that marks an unauthorized response before
                // returning the error code.
                TokenManager.didReceiveUnAuthorizedException.set(true)
                val token = "InvalidToken"
                LogUtils.e("Invalid Token --- Cannot download webmap config for webmapid $webMapId -- Logging out the user")
                return Answer(webmapConfigResponse.errorCode, token)
            } else
                LogUtils.e("Cannot download webmap config for webmapid $webMapId")
        } else {
            LogUtils.d("webmapConfigResponse --- ${webmapConfigResponse.value}")

            // The whole document is read into a map. Its operationalLayers and tables entries are
            // then converted to layer lists.
            val ht = JsonUtils.getSharedObjectMapper().readValue(webmapConfigResponse.value, HashMap::class.java)

            val layerList = JsonUtils.getSharedObjectMapper().convertValue(ht["operationalLayers"], WebMapLayerList::class.java)

            val tableLayerList = JsonUtils.getSharedObjectMapper().convertValue(ht["tables"], WebMapLayerList::class.java)
            // Table entries are tagged with the ArcGISTable layer type.
            tableLayerList?.forEach { it.layerType = "ArcGISTable" }
            // The layer list accumulates across every web map built in this run, keyed by layer
            // id. A later layer with the same id replaces the earlier one.
            if(webMapLayerList == null)
                webMapLayerList = HashMap()
            webMapLayerList.putAll(layerList.associateBy {it.id})
            tableLayerList?.associateBy {it.id }?.let {tableLayers ->
                webMapLayerList.putAll(tableLayers)
            }

            // Internal layers are created for operational layers and tables together. A failure is
            // logged and disables the web map, but the basemap step still runs.
            val isInternalLayersCreated = WebMapSyncUtil.createInternalLayersForWebMap(moduleWebMapConfig.applicationId, layerList.plus(tableLayerList ?: emptyList()), userId, tempdb)

            if (!isInternalLayersCreated) {
                createShimResponse = false
                LogUtils.e("Cannot create internal layers for webmap with  webmapid $webMapId")

            }
            // Download the basemap layers and create internal layers for them
            val isBasemapLayersCreated = WebMapSyncUtil.createBaseMapLayersForWebMap(webmapConfigJson = webmapConfigResponse.value!!, applicationId = moduleWebMapConfig.applicationId, tempdb = tempdb)
            if (!isBasemapLayersCreated) {
                createShimResponse = false
                LogUtils.e("Cannot create internal layers for webmap with  webmapid $webMapId")
            }


            // The supplied map is used when given, as refreshWebMap does to avoid a second fetch.
            // When the fetch fails, the extent and timestamp stay null.
            val timeStampAndExtentResponse = timeStampAndExtentMap ?: getInitialExtentAndLastModifiedTimestampForWebMap(webMapId)

            if (timeStampAndExtentResponse != null) {
                webMapDefaultExtent = timeStampAndExtentResponse["extent"] as String
                lastModified = timeStampAndExtentResponse["modified"] as Long
            }
        }

        // The row is found by applicationId in the same database the layers were built in.
        val updateValue = ContentValues()
        updateValue.put("webMapEnabled", createShimResponse)
        DbUtils.put(updateValue, ModuleWebMapConfig.TABLE.getColumn("webMapDefaultExtent"), webMapDefaultExtent)
        DbUtils.put(updateValue, ModuleWebMapConfig.TABLE.getColumn("lastModified"), lastModified)
        ModuleWebMapConfig.TABLE.updateSingleItem(tempdb, "applicationId = ?", arrayOf(moduleWebMapConfig.applicationId.toString()), updateValue)

        return Answer(createShimResponse)
    }

  /**
   * Retrieves the initial extent and last modified timestamp from ArcGIS web map API.
   *
   * @param webMapId Web map ID to look up.
   * @return Initial extent and last modified timestamp.
   */
  open suspend fun getInitialExtentAndLastModifiedTimestampForWebMap(webMapId: String):
      Map<String, Any>? {
    // Returns null when no SSO config or base URL is available, or when the fetch fails. The
    // ArcGIS Online access token is sent with the request.
    val org = DeviceGlobalData.getOrganisation()
    val ssoProvider = DeviceUsers.getSsoProviderNameForOrg(org!!.description!!)
    val ssoConfig = ConfigData.getSelectedOrganisationSsoConfig(ssoProvider, org) ?: return null
    if (ssoConfig.baseUrl == null) return null
    val result = WebMapAPIService()
        .fetchInitialExtentResponseAndTimestamp(webMapId, ssoConfig.baseUrl!!,
            BaseAgoUtils.instance.getArcGISOnlineAccessToken())
    return if (result.isFailure) null else result.value
  }

  /**
   * Looks up the uncached asset map layers for the user.
   */
  private suspend fun createArcgisLocalGeodatabase(userId: Long) {
    // Asks State for the uncached asset map layers with the false flag.
    State.getInstance().getUncachedAssetMapLayers(false, userId)
  }

  /**
   * Check if the web maps of the user's modules are out of date and, if so, refresh their
   * config, default extent and last modified date.
   */
  private suspend fun refreshWebMap(): SimpleTaskResult {
    // Only modules that are not Cityworks WebGIS modules and already have a web map enabled are
    // considered.
    val userId = State.getInstance().currentUserId
    val applicableModuleIds =
        ConfigData.queryModuleIdsForUser(false, userId).filter { id ->
      !Module.isCityworksWebGISModule(id) &&
      ModuleWebMapConfig.Companion.get(id)?.isWebMapEnabled == true
    }

    if (applicableModuleIds.isEmpty()) return SimpleTaskResult.SUCCESS

    // The interval check is done once per call. When it has not expired, the loop below does no
    // network work.
    val shouldCheckForUpdate = shouldCheckForWebMapRefresh()

    // Results are cached by web map id, so modules sharing a web map fetch it once. A null result
    // is fetched again because getOrPut treats a null value as absent.
    val webMapExtentAndTimeStampMap = LinkedHashMap<String?, Map<String, Any>?>()

    val org = DeviceGlobalData.getOrganisation()
    val ssoProvider = DeviceUsers.getSsoProviderNameForOrg(org!!.description!!)
    val ssoConfig = ConfigData.getSelectedOrganisationSsoConfig(ssoProvider, org)

    for (id in applicableModuleIds) {
      val moduleWebMapConfig = ModuleWebMapConfig.Companion.get(id)
      if (shouldCheckForUpdate) {
        // Non-null here because the filter above already required a config with the web map
        // enabled.
        val moduleWebMapConfig = moduleWebMapConfig!!
        val resultMap = webMapExtentAndTimeStampMap.getOrPut(moduleWebMapConfig.webMapId) {
          getInitialExtentAndLastModifiedTimestampForWebMap(moduleWebMapConfig.webMapId!!)
        }
        val webMapDefaultExtent = resultMap?.let { it["extent"] as String }
        val lastModifiedDate = resultMap?.let { it["modified"] as Long }
        webMapExtentAndTimeStampMap[moduleWebMapConfig.webMapId!!] = resultMap

        // Refreshes only when both dates are known and the stored date is earlier. For example,
        // stored 1000 and remote 2000 refreshes, while equal dates do not.
        if (lastModifiedDate != null && moduleWebMapConfig.modified != null &&
                Date(moduleWebMapConfig.modified!!).before(Date(lastModifiedDate))) {
          LogUtils.i("Webmap for module ${moduleWebMapConfig.applicationId} is " +
              "updated. Refreshing now")
          // The shim is rebuilt in the temp database with the already-fetched extent and
          // timestamp, and the result is copied to the live database below.
          val success = createShimForWebMapConfig(moduleWebMapConfig,
                  resultMap, State.getInstance().currentUserId, true,
                  ssoConfig.baseUrl!!)
          // Feature definitions, the live copy, the live row update and the event all happen only
          // when the rebuild succeeded.
          if (success.value == true) {
            // Download feature layer definitions
            downloadEsriFeatureLayerDefs(State.getInstance().currentUserId)
            // Copy web map config and related tables data from temp db to live db
            copyWebMapRelatedTablesToLiveDb(moduleWebMapConfig.applicationId)

            val affectedDBs = mutableListOf(
                "config.db"
            )
            // The live config.db row is updated in its own transaction, after the copy has written
            // the temp row into config.db.
            DatabaseManager.getInstance().callInTransactionOnDatabases(affectedDBs) {
              // Update moduleWebMapConfig
              val values = ContentValues()
              values.put("webMapEnabled", success.value)
              DbUtils.put(values,
                  ModuleWebMapConfig.Companion.TABLE.getColumn("webMapDefaultExtent"),
                  webMapDefaultExtent)
              DbUtils.put(values, ModuleWebMapConfig.Companion.TABLE.getColumn("lastModified"),
                  lastModifiedDate)
              ModuleWebMapConfig.Companion.TABLE.updateSingleItem(false,
                  "applicationId = ?",
                  arrayOf(moduleWebMapConfig.applicationId.toString()), values)
            }

            // Posted sticky, so a subscriber that registers after the refresh still receives it.
            EventBus.getDefault().postSticky(WebMapRefreshEvent())
          }
        }
      }
    }

    // The check time is recorded on every pass that gets past the empty-module return, whether or
    // not the interval had expired.
    PrefUtils.getLocalInstance().setDatePref(
        UserSpecificPrefs.pk_last_update_check_for_webmap.name, Date())
    return SimpleTaskResult.SUCCESS
  }

  /**
   * Check if the time elapsed since last check for update is greater/equal to the update interval.
   *
   * @return true, if refresh check needs to happen.
   */
  private fun shouldCheckForWebMapRefresh(): Boolean {
    // Interval in minutes from the WEB_MAP_UPDATE_INTERVAL_MINS global parameter. The default is
    // used when it is absent.
    var updateIntervalInMins: Long? =
        ConfigData.getGlobalParameter(false, null,
            "WEB_MAP_UPDATE_INTERVAL_MINS")?.getVal()?.let { it.toLong() }

    if (updateIntervalInMins == null) {
      LogUtils.i("GlobalParameter WEB_MAP_UPDATE_INTERVAL_MINS not " +
          "available. Using default Interval of 240 mins")
      // update interval is not available in global parameter table
      updateIntervalInMins = DEFAULT_WEB_MAP_UPDATE_INTERVAL_MINS
    }

    val lastUpdateCheckForWebmap =
        PrefUtils.getLocalInstance().getDatePref(
            UserSpecificPrefs.pk_last_update_check_for_webmap.name, null)

    // With no previous check, a check is always due. Otherwise the elapsed whole minutes are
    // compared with the interval. For example, 14,399,999 ms is 239 minutes, below 240, so no
    // check. 250 minutes gives true.
    return if (lastUpdateCheckForWebmap != null) {
      val diff = Date().time - lastUpdateCheckForWebmap.time
      val secondsInMilli = 1000
      val minutesInMilli = secondsInMilli * 60
      val diffInMins = diff / minutesInMilli
      if (diffInMins >= updateIntervalInMins) {
        LogUtils.i("Web update interval expired.")
        true
      } else {
        false
      }
    } else {
      true
    }
  }

  /**
   * Copy web map related tables' contents from temporary db to live db.
   *
   * @param applicationId Application ID for web map config.
   */
  private fun copyWebMapRelatedTablesToLiveDb(applicationId: Long) {
    // Temp and live config databases
    val affectedDBs = mutableListOf(
        "config_temp.db",
        "config.db"
    )
    var isSuccess = true
    // One transaction spans both the temp and live databases. isSuccess stays true only if the
    // copy of the web map config rows and of the related layer tables reports success.
    DatabaseManager.getInstance().callInTransactionOnDatabases(affectedDBs) {
      // Map Config Tables
      if (!ModuleWebMapConfig.TABLE.bulkInsert(false,
              ModuleWebMapConfig.TABLE.query(true, "applicationId = ?", arrayOf(applicationId.toString())))) {
        isSuccess = false
      }
      // A reference object, so the helper can report a failed table copy back into this
      // transaction block.
      val tablesCopied = Ref.BooleanRef().apply { element = true }
      copyWebMapRelatedTables(applicationId, tablesCopied)
      if (!tablesCopied.element) {
        isSuccess = false
      }
    }
    // Caches are cleared so later reads see the copied rows. When the copy reports failure, the
    // caches are kept.
    if (isSuccess) {
      ConfigData.clearCache()
      ConfigData.clearUserLevelConfig(true)
    }
  }

  /**
   * Returns the web map JSON as a string. createShimForWebMapConfig reads its errorCode for 498
   * and 499.
   */
  abstract suspend fun downloadWebMapConfigJson(
      webMapId: String?,
      baseUrl: String
  ): Answer<String>

    /**
     * The task is registered as a live task and its id stored for the whole download. The finally
     * removes it even when the task throws. A creation failure is logged and returns FAILURE.
     */
    open suspend fun downloadGeodatabases(
        temp: Boolean, userId: Long
    ): SimpleTaskResult {
        val taskName = "download pre-generated geodatabases"
        return try {
            val task: TaskKt<SimpleTaskResult> =
                this.createGeodatabaseAutoDownloadTask(taskName, temp, userId)
            Task.addToLiveTask(task as Task<*>)
            taskId = task.id
            try {
                // Runs the suspend task in the caller's coroutine, without starting a separate
                // scope.
                val result: SimpleTaskResult =
                    task.runSuspendTaskWithoutScope() as SimpleTaskResult
                result
            } finally {
                Task.removeTask(taskId)
            }
        } catch (tce: TaskCreateException) {
            LogUtils.e(tce.message, tce)
            return SimpleTaskResult.FAILURE
        }
    }

    /**
     * Open factory, so subclasses can supply a different geodatabase download task.
     */
    protected open fun createGeodatabaseAutoDownloadTask(
        taskName: String?, temp: Boolean, userId: Long
    ): TaskKt<SimpleTaskResult> {
        return GeodatabaseAutoDownloadTask(
            taskName,
            State.getInstance().getTaskIdGenerator(),
            State.getInstance().getTaskResultStore() as TaskResultStore<SimpleTaskResult>,
            temp,
            userId
        )
    }

    /**
     * Retrieve organisation data. Failures are only logged as a warning.
     *
     * @return always **SUCCESS**.
     */
    private suspend fun downloadOrganisationData(): SimpleTaskResult {
        LogUtils.i("Launching new task to retrieve organisation data")
        try {
            val name: String? = DeviceGlobalData.getOrganisationName()
            // An organisation without a name has nothing to look up, so the step succeeds at once.
            if (name == null) {
                return SimpleTaskResult(WebServiceException.ErrorStatus.SUCCESS)
            }

            val answer: Answer<*> = OrganisationApi(name).getOrganisationDetails()
        } catch (e: java.lang.Exception) {
            LogUtils.w("Retrieving organisation data failed", e)
        }
        return SimpleTaskResult(WebServiceException.ErrorStatus.SUCCESS)
    }

    /**
     * Deletes the module's asset and basemap layers from the database selected by false, then
     * copies each table in WEBMAP_SYNC_TABLES. A failed table clears the flag, but the remaining
     * tables are still copied.
     */
    private fun copyWebMapRelatedTables(
        applicationId: Long,
        isSuccess: Ref.BooleanRef
    ) {
        ConfigData.deleteAssetAndBaseMapLayersForModule(false, applicationId)
        val tables: Array<CommonConfigTable<*>> = ConfigData.WEBMAP_SYNC_TABLES
        for (table in tables) {
            val result: SimpleTaskResult = SyncService.copyTable(table)
            // Identity comparison of the status. This works here because ErrorStatus values are
            // compared by reference.
            if (result.getStatus() !== WebServiceException.ErrorStatus.SUCCESS) {
                isSuccess.element = false
                LogUtils.i("Error in copying webmap related tables to live db")
            }
        }
    }
}
