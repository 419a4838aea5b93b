package com.welvavex.unity.ws

import android.util.Log
import com.welvavex.common.Platform
import com.welvavex.common.sqlite.database.TextUtils
import com.welvavex.common.util.DataValidationException
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.ConfigDataKt
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.SyncTaskParams
import com.welvavex.util.android.task.SyncTaskResult
import com.welvavex.util.android.ws.WebServiceException

abstract class SyncServiceKt : SyncService() {
    fun verifyConfigData(userId: Long): SimpleTaskResult? {
        LogUtils.i("Verifying data...")

        /* Verify that each module with work order types has a visible work order layer. A module without a
         * visible basemap layer is only logged.
         */
        val userModules = ConfigData.queryModuleIdsForUser(true, userId)
        for (moduleId in userModules) {
            // Modules for which isTelogApp is true skip the map layer checks.
            if (ConfigData.isTelogApp(true, moduleId)) continue

            val moduleMapLayers = ConfigData.queryModuleMapLayerSelections(true, moduleId)
            val mapLayerIds = HashSet<Long>()
            for (moduleMapLayer in moduleMapLayers) {
                mapLayerIds.add(moduleMapLayer.mapLayer.id)
            }
            val mapLayerMap = ConfigData.queryMapLayers(true, mapLayerIds)
            val hasVisibleBasemapLayers = mapLayerMap.values.any { it.isViewable && it.mapLayerType == MapLayer.MapLayerType.Base }
            val hasVisibleWorkOrderLayers = mapLayerMap.values.any { it.isViewable && it.mapLayerType == MapLayer.MapLayerType.WorkOrderDetail }

            val tempModuleIds = ArrayList<Long>().apply { add(moduleId) }
            // Parent and child work order types both count; any one of them requires a visible
            // WorkOrderDetail layer.
            val moduleWorkOrderTypes = ConfigData.queryModuleParentAndChildWorkOrderTypes(true, tempModuleIds)
            // If the module has WorkOrders, it MUST have a visible WorkOrder layer
            if (moduleWorkOrderTypes.isNotEmpty() && !hasVisibleWorkOrderLayers) {
                val moduleData = Module.findById(true, moduleId)
                return SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE,
                        Platform.getInstance().getString(R.string.er_no_work_order_maplayers_for_module_title),
                        Platform.getInstance().getString(R.string.er_no_work_order_maplayers_for_module, moduleData.description))
            }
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
            // One missing layer definition fails the whole verification, not just this form
            // definition.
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
            // Attributes without a reference data table have no domain values to check.
            if (TextUtils.isEmpty(domainTable)) continue

            var domainValues = ConfigData.queryDomainValues(true, domainTable)
            // The level check skips building the message when verbose logging is off.
            if (LogUtils.isLoggable(Log.VERBOSE)) {
                LogUtils.v("Found ${domainValues.size} domain value(s) from reference data table '$domainTable' for attribute $attribute")
            }
            // An empty result is queried again with the first argument false; verification fails
            // only when both queries return nothing.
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

        val alllWorkOrderTypes = ConfigData.queryAllWorkOrderTypes(true)
        val allWorkOrderStatusIds = ConfigData.queryAllWorkOrderStatusIds(true)
        val workorderTypesWithInvalidInitialStatuses = alllWorkOrderTypes
                .filter { it.initialStatusId != -1L }
                .filter { !allWorkOrderStatusIds.contains(it.initialStatusId) }

        if (workorderTypesWithInvalidInitialStatuses.isNotEmpty()) {
            LogUtils.e("Initial status for work order type not found in DB --- statuses ${workorderTypesWithInvalidInitialStatuses.map { it.initialStatusId }}")
            return SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE)
        }

        val domainItemClassificationDataList = ConfigData.queryAllDomainItemClassifications(true)
        val buffer = StringBuilder()
        // Every validation error is collected instead of stopping at the first one. They are only
        // logged, and the result is still SUCCESS.
        for (domainItemClassification in domainItemClassificationDataList) {
            try {
                domainItemClassification.validate()
            } catch (e: DataValidationException) {
                buffer.append(e.message).append("\n")
            }
        }

        if (buffer.isNotEmpty()) LogUtils.et(buffer.toString())

        return SimpleTaskResult.SUCCESS
    }

    abstract fun disableIdleTimer(disableTimer: Boolean)

    /**
     * Runs the tasks in order, including their follow-on tasks, and stops on cancellation or at the first
     * failure of a non-optional task.
     */
    suspend fun runTasks(tasks: Collection<SyncTaskParams>, userId: Long, applicationId: Long?): SimpleTaskResult {
        // With an empty task list the loop never runs, so FAILURE is returned.
        var status = SimpleTaskResult.FAILURE
        var refreshRequired = false
        var counter = 0
        val totalTaskCount = tasks.size
        BaseUiUtils.getInstance().dismissProgress()
        for (syncTaskWrapper in tasks) {
            logElapsed("Task start: " + syncTaskWrapper.syncTask)

            // Progress is the share of tasks already finished, using integer division: with 4
            // tasks, the second task posts 1 * 100 / 4 = 25.
            val progress = if (counter < totalTaskCount) (counter * 100 / totalTaskCount) else 100
            postProgress(runSilently, userId, "", Platform.getInstance().getString(syncTaskWrapper.syncTask.progressMessageResId), progress)
            taskId = -1L
            status = runTask(syncTaskWrapper.syncTask, syncTaskWrapper.params, userId, applicationId)
            // The result records whether its task was optional, so the check after follow-ons can
            // read it from the result itself. A failed follow-on result carries the optionality of
            // the follow-on task, not of this one.
            status.isOptional = syncTaskWrapper.syncTask.isOptional
            // The refresh flag is gathered from every task run, but it is only written to the
            // returned result when that result is SUCCESS.
            refreshRequired = refreshRequired or status.isRefreshRequired
            taskId = -1L
            // Once any task asks to notify the user, the remaining tasks are no longer run
            // silently.
            runSilently = runSilently and !status.isNotifyUser
            // Cancellation takes precedence over whatever the task returned.
            if (cancelled) {
                status = SimpleTaskResult(WebServiceException.ErrorStatus.CANCELLED)
            }
            if (cancelled || (WebServiceException.ErrorStatus.SUCCESS != status.status && !syncTaskWrapper.syncTask.isOptional)) {
                break
            }
            if (status.status == WebServiceException.ErrorStatus.SUCCESS && status is SyncTaskResult) {
                if (status.hasFollowOnTasks()) {
                    // Follow-on tasks run through this same method, so they get the same
                    // cancellation and optional-failure rules, and they post their own progress.
                    val followOnResult = runTasks(status.followOnTasks, userId, applicationId)
                    refreshRequired = refreshRequired or followOnResult.isRefreshRequired
                    if (followOnResult.status != WebServiceException.ErrorStatus.SUCCESS) {
                        status = followOnResult
                    }
                }
            }
            // Cancellation is checked again because it may have been requested while follow-on
            // tasks ran.
            if (cancelled) {
                status = SimpleTaskResult(WebServiceException.ErrorStatus.CANCELLED)
            }
            if (cancelled || (WebServiceException.ErrorStatus.SUCCESS != status.status && !status.isOptional)) {
                break
            }
            logElapsed("Task end: " + syncTaskWrapper.syncTask)
            // The counter only advances for tasks that did not stop the loop.
            counter++
        }
        if (status.status == WebServiceException.ErrorStatus.SUCCESS) {
            status.isRefreshRequired = refreshRequired
        }
        return status
    }

    companion object {
        @JvmField
        var instance: SyncServiceKt? = null
    }
}
