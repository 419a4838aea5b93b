package com.welvavex.unity.ws

import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.State
import com.welvavex.unity.State.UserSpecificPrefs
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.db.work.FormData
import com.welvavex.unity.json.config.FormDefinitionModel
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.Task
import com.welvavex.util.android.task.TaskCreateException
import com.welvavex.util.android.ws.WebServiceException

abstract class SyncServiceKt : SyncService() {
    /**
     * The instance is lateinit, so reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    companion object {

        /**
         * The single instance of the SyncService, stored globally.
         */
        lateinit var instance : SyncServiceKt
    }

    /*
    * Removes stale entries from the State modified lists.
    * */
    fun clearModifiedWorkorderPreferences() {
        // clear related work order ids if the parent is missing or the parent work order is not a draft
        val staleChildWorkorderIds = ArrayList<Long>()
        val preserveCompletedformsIds = ArrayList<Long>()
        for (childWorkOrderId in State.getInstance().modifiedRelatedWorkOrderIds) {
            // Null entries are skipped and stay in the list.
            childWorkOrderId?.let {
                val parentId = DomainItemRelationship.getParentId(childWorkOrderId)
                // A child with no parent relationship is dropped from the list.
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
                // For this one parent id the child is always kept and its completed forms
                // preserved, whatever the parent's status.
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
        for (workOrderId in State.getInstance().modifiedWorkOrderIds) {
            val domainItem = DomainItem.findById(workOrderId)

            // A work order stays listed only if it exists locally and either has no server id yet
            // or is still a draft.
            if (domainItem != null && (domainItem.serverId == null || domainItem.status == BaseDomainItem.Status.DRAFT)) {
                continue
            }
            staleWorkorderIds.add(workOrderId)
        }
        if (staleWorkorderIds.isNotEmpty()) {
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

        LogUtils.i("Launching new task to retrieve work order form definition")
        // Get list of Form Definitions from the classifications on local WorkOrderTypes
        val fdsFromClassifications = HashSet<Long>()
        val workOrderTypes = ConfigData.queryOldWorkOrderTypes(true)

        for (workOrderType in workOrderTypes) {
            fdsFromClassifications.add(workOrderType.formDefinitionId)
        }

        // Get list of Form Definitions from the domain item classifications
        val domainItemClassifications = DomainItemClassification.findAll(true)

        for (classification in domainItemClassifications) {
            // Classification ids of zero or below are ignored, while work order type ids are added
            // unchecked.
            if (classification.formDefinition > 0) {
                fdsFromClassifications.add(classification.formDefinition)
            }
        }

        // Get list of Form Definitions that were cached and need to be validated
        val fdsToValidateWithVersions = ArrayList<Long>()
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
        // Versions were fetched only for the cached ids, so ids taken from classifications are
        // always checked with a null version.
        for(fdId in fdsFromClassifications + fdsToValidateWithVersions){
            val lastVersion = fetchedFormDefinitions[fdId]?.version
            // If version is different from server add to update list
            if(!ConfigData.formDefinitionExists(fdId, lastVersion)){
                fdsNeedUpdate.add(fdId)
            }
        }

        // Launch a task for each form definition that needs an update
        for (clsFormDefinitionId in fdsNeedUpdate) {

            val task : Task
            try {

                    task = TaskFactory.createWorkOrderFormDefinitionTask(
                        id + clsFormDefinitionId,
                        State.getInstance().taskResultStore,
                        clsFormDefinitionId,true
                    )


            } catch (e: TaskCreateException) {
                // One failed task creation ends the whole download with UNKNOWN. Tasks already
                // started keep running, and the shallow entries are not deleted.
                return SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN)
            }

            // Each callback is collected so getGroupResult can combine the results of all launched
            // tasks.
            val callback = ConfigTaskCallback(-1, -1)

            configTaskCallbacks.add(callback)
            task.startNewTask(callback)
        }

        // This runs after every task is launched and before their group result is collected.
        ConfigData.deleteShallowFormDefinitionEntries()
        return getGroupResult(id, configTaskCallbacks)
    }

    /**
     * get form definition version by reading form definition JSON
     */
    private suspend fun fetchFormDefinitionVersions(formDefinitionIds : Set<Long>):Map<Long, FormDefinitionModel> {

        val unityApiService = UnityAPIService.getNodeAPIURLFromBaseUrl(State.getInstance().dataServerUrl).let {
            UnityService(it)
        }
        val formDefinitionMap = mutableMapOf<Long, FormDefinitionModel>()

        for (fId in formDefinitionIds){
            val result = unityApiService.fetchFormDefinition("formdefinitions/",fId)
            // Failed or empty responses leave the id out of the map. Only the first model is kept,
            // and it is keyed by its own id, not the requested one.
            if(result.isSuccess && result.value !=null && result.value?.isNotEmpty() == true){
                val formDefinitionModel = result.value?.get(0)!!
                formDefinitionMap[formDefinitionModel.id] = formDefinitionModel
            }
        }
        return formDefinitionMap
    }

    private fun checkAndSyncTelogTasks(userId : Long): SimpleTaskResult {
        val checkTelogTask =
            com.welvavex.unity.ws.CheckAndSyncTelogTask.create(
                "Check And Sync Telog Tasks",
                State.getInstance().taskIdGenerator,
                State.getInstance().taskResultStore, userId
            )
        return checkTelogTask.runSynchronously() as SimpleTaskResult
    }
    private fun assetTypesPull(): SimpleTaskResult {
        LogUtils.i("Sync pull Asset Types...")
        val asstTypesTask =
            AssetTypesPullTask()

        val pullResult = asstTypesTask.runSynchronously()
        if (pullResult == null || pullResult.status != WebServiceException.ErrorStatus.SUCCESS) {
            LogUtils.e("Cannot fetch Asset types")
        } else {
            // The last update date is written only after a successful pull.
            PrefUtils.getLocalInstance().setDatePref(
                UserSpecificPrefs.pk_last_update_asset_types.name,
                syncStartDate
            )
        }
        // SUCCESS is returned even when the pull fails, so a failure here never fails the sync.
        return SimpleTaskResult.SUCCESS
    }

    private fun telogConfigPull(userId : Long): SimpleTaskResult {
        val telogWorkOrders = ConfigData.getTelogWorkOrderTypes(userId)
        // The telog config is pulled only when this user has telog work order types.
        if(telogWorkOrders.isNotEmpty()) {
            LogUtils.i("Sync pull telog Config...")
            val telogConfigPullTask =
                com.welvavex.unity.ws.TelogConfigPullTask(
                    userId
                )

            val pullResult = telogConfigPullTask.runSynchronously()

            // A failed pull is only logged, and the method still returns SUCCESS.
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
        // The last "/rest/" is used, so "a/arcgis/rest/services/x" gives the base "a/arcgis". With
        // no "/rest/" there is no lookup.
        if (splitPoint < 0) return null
        // Base url to make rest api to get info and find auth token url
        val restInfoUrl = serviceUrl.substring(0, splitPoint)
        val restInfoTask = JsonModelTask(
            ArcgisRestInfoModel::class.java, "Getting info",
            restInfoUrl, "/rest/info?f=pjson", null
        )
        return try {
            val model = restInfoTask.getJsonObjectResponse(null,null, 0L) as ArcgisRestInfoModel?
            if (model != null) {
                 // If "tokenServicesUrl" is missing, the cast throws and the catch below returns
                 // null.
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


}
