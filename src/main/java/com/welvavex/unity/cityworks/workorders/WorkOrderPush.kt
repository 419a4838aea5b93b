/*
 * Pushes locally created or edited work-order domain items to the Cityworks API and records the
 * results locally. A new item is created on the server by one of four create calls, chosen by the
 * source type of its related item. The returned sid is then written into the local record, and the
 * item moves on to the update path. The update sends the full field set, marks the item SYNCED,
 * then pushes child assets, comments, costs, tasks and deleted assets in that order. Progress is
 * tracked through the item's "SYNC_STATUS" and "ASSET_SYNC_STATUS" values and the shared State's
 * set of Cityworks modified ids.
 */
package com.welvavex.unity.cityworks.workorders

import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import com.welvavex.cityworks.api.models.workorder.create.CreateWOFromInspection
import com.welvavex.cityworks.api.models.workorder.create.CreateWOFromServiceRequest
import com.welvavex.cityworks.api.models.workorder.create.CreateWOFromWorkOrder
import com.welvavex.cityworks.api.models.workorder.create.CreateWorkOrder
import com.welvavex.cityworks.api.models.workorder.create.PostWorkOrderBase
import com.welvavex.cityworks.api.models.workorder.create.UpdateWorkOrder
import com.welvavex.cityworks.api.models.workorder.entities.PostWorkOrderEntity
import com.welvavex.cityworks.api.models.workorder.entities.UpdateWorkOrderEntity
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.BaseUrlHelper
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.costs.CostsSync
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.util.android.JsonUtils
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Keeps no fields of its own. Every call receives the CityworksAPI, and all state is read from and
 * written to DomainItem, WorkData and State.
 */
class WorkOrderPush {

    companion object {
        /**
         * Must be assigned before it is first read; reading an unassigned lateinit property throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: WorkOrderPush

        /**
         * An item with no external domain item id has never been created on the server. These
         * items are the input for pushNewWorkOrderAndUpdateLocal.
         */
        fun getNewDomainItems(): List<DomainItem> {
            return WorkOrdersDomainItemUtil.findCityworksWorkOrders().filter {
                it.externalDomainItemId == null
            }
        }

        /**
         * Picks items that already exist on the server but still carry UNSYNCED. A freshly created
         * item whose follow-up update failed also lands here, because creation sets both its
         * external id and UNSYNCED.
         */
        fun getUpdatedDomainItems(): List<DomainItem> {
            return WorkOrdersDomainItemUtil.findCityworksWorkOrders().filter {
                it.get("SYNC_STATUS") == "UNSYNCED" && it.externalDomainItemId != null
            }
        }
    }

    /**
     * Creates the work order remotely, stores the returned sid on the local item, then runs the
     * normal update. For example, a returned sid of 1234 makes externalId, externalDomainItemId
     * and "workOrderId" all "1234", and "workOrderSid" the Long 1234.
     */
    suspend fun pushNewWorkOrderAndUpdateLocal(
        cityworksAPI: CityworksAPI,
        domainItem: DomainItem
    ) {
        // create the WorkOrder for the Domain Item
        val newWorkOrderId = createWorkOrder(
            cityworksAPI,
            domainItem
        )

        // createWorkOrder returns 0 for every failure and for a missing sid. The item is left
        // untouched, so it keeps a null external id and is offered again by getNewDomainItems.
        if (newWorkOrderId == 0L) {
            // WorkOrder is not created
            LogUtils.e("Failed to create Cityworks WorkOrder for Domain Item: ${domainItem.id}")
            return
        }

        // update the newly created WorkOrder id/sid to the Domain Item
        domainItem.externalId = newWorkOrderId.toString()
        // The same sid serves as both the external id and the tracking id that the update and
        // entity calls read back later.
        domainItem.externalDomainItemId = newWorkOrderId.toString()
        // Built by plain concatenation, so the base URL is expected to end with a slash.
        domainItem.externalDomainItemURL =
            BaseUrlHelper.getBaseUrl() + "services/Ams/WorkOrder/ByIds"
        domainItem.values.put("workOrderId", newWorkOrderId.toString())
        domainItem.values.put("workOrderSid", newWorkOrderId)
        // UNSYNCED is set before saving, so if the update below fails the item is picked up by
        // getUpdatedDomainItems rather than treated as new.
        domainItem.set("SYNC_STATUS", "UNSYNCED")

        // Stays in the modified-id set until updateWorkOrder succeeds and removes it.
        State.getInstance().addToCityworksModifiedIds(domainItem.id)
        // Saved before the network update so the new sid is kept even if that update fails.
        // Otherwise a later pass could see the item as new and create a second work order.
        WorkData.updateWorkOrder(domainItem)
        LogUtils.i("Successfully Created Cityworks WorkOrder id: $newWorkOrderId")

        // After new WorkOrder creation, update the WorkOrder Data
        updateWorkOrder(cityworksAPI, domainItem)
    }

    /**
     * Returns the server's workOrderSid for the new work order, or 0 when the call fails or the
     * answer carries no sid.
     */
    private suspend fun createWorkOrder(
        cityworksAPI: CityworksAPI,
        domainItem: DomainItem
    ): Long {

        // Only the first item returned is used as the related parent; any others are ignored.
        val relatedParentDomainItem =
            DomainItem.findCityworksRelatedChildren(
                domainItem.id
            ).firstOrNull()

        // Null when there is no related item. The source type comes from the related item's
        // workOrderTypeId.
        val parentTypeSource = relatedParentDomainItem?.let {
            CityworksConfig.getWorkOrderTypeSource(
                it.workOrderTypeId
            )
        }

        // Missing values are sent as empty strings rather than being left out.
        val entityType = domainItem.values["applyToEntity"]?.toString() ?: ""
        val woTemplateId = domainItem.values["woTemplateId"]?.toString() ?: ""

        // A related item is used only once it has its own server id; otherwise a standalone work
        // order is created. Inspection sources use the inspection call and service-request sources
        // use the service-request call. Any other source, including a null one, is treated as a
        // parent work order.
        val answer = if (relatedParentDomainItem != null && relatedParentDomainItem.externalDomainItemId != null) {
            when (parentTypeSource) {
                BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION -> {
                    val createWorkOrderFromInspectionModel =
                        makeWorkOrderFromInspectionModel(
                            entityType,
                            woTemplateId,
                            domainItem,
                            relatedParentDomainItem
                        )
                    LogUtils.i("Cityworks Create WorkOrderFromInspection Post Model \n $createWorkOrderFromInspectionModel \n")
                    cityworksAPI.createWorkOrderFromInspection(
                        createWorkOrderFromInspectionModel
                    )
                }

                BaseDomainItem.CityworksDomainItemSource.CITYWORKS_SERVICEREQUEST -> {
                    val createWorkOrderFromServiceRequestModel =
                        makeWorkOrderFromServiceRequestModel(
                            entityType,
                            woTemplateId,
                            domainItem,
                            relatedParentDomainItem
                        )
                    LogUtils.i("Cityworks Create WorkOrderFromServiceRequest Post Model \n $createWorkOrderFromServiceRequestModel \n")
                    cityworksAPI.createWorkOrderFromServiceRequest(
                        createWorkOrderFromServiceRequestModel
                    )
                }


                else -> {
                    val workOrderFromParentModel =
                        makeWorkOrderFromParentModel(
                            entityType,
                            woTemplateId,
                            domainItem,
                            relatedParentDomainItem
                        )
                    LogUtils.i("Cityworks Create WorkOrderFromParent Post Model \n $workOrderFromParentModel \n")
                    cityworksAPI.createWorkOrderFromParent(
                        workOrderFromParentModel
                    )
                }
            }
        } else {

            val postCreateWorkOrderModel =
                makeWorkOrderModel(
                    woTemplateId,
                    entityType,
                    domainItem
                )

            LogUtils.i("Cityworks Create WorkOrder Post Model \n $postCreateWorkOrderModel \n")
            cityworksAPI.createWorkOrder(
                postCreateWorkOrderModel
            )
        }

        // A successful answer with a null value is handled as a failure too. In both cases a toast
        // is shown and 0 is returned.
        if (answer.isFailure || answer.value == null) {
            LogUtils.e("Response Status Code: ${answer.errorCode}\nResponse Message: ${answer.message}")
            // Error code 2 is reported to the user as missing create permission; every other code
            // shows the server's message.
            if(answer.errorCode == 2){
                LogUtils.e(
                    "Failed to create Cityworks WorkOrder due to insufficient create permissions."
                )

                Platform.getInstance().showToast(
                    "Failed to create Cityworks WorkOrder due to insufficient create permissions. Please contact your Cityworks Administrator.",
                    1
                )
            } else {
                LogUtils.e(
                    "Cityworks WorkOrder Create API Failed: `${answer.message}` (${answer.errorCode})"
                )

                Platform.getInstance().showToast(
                    "Failed to create Cityworks WorkOrder: `${answer.message}` Please contact your Cityworks Administrator.",
                    1
                )
            }
            return 0L
        }

        // Reached only with a non-null value, but a null workOrderSid inside it still yields 0,
        // which the caller treats as failure.
        return answer.value?.workOrderSid ?: 0L

    }

    /**
     * Takes woTemplateId before entityType, the reverse of the other builders, so callers must
     * keep this argument order.
     */
    private fun makeWorkOrderModel(
        woTemplateId: String,
        entityType: String,
        currentDomainItem: DomainItem
    ): CreateWorkOrder {
        // The centre of the item's projected geometry gives the x and y sent with a standalone
        // work order.
        val gps = CommonUtil.getCityworksProjectedGeometry(
            currentDomainItem
        ).centre
        val postCreateWorkOrderModel = CreateWorkOrder(
            wotemplate = woTemplateId,
            applyToEntity = entityType,
            x = gps.x,
            y = gps.y
        )

        // Fills the fields shared with every other create and update model by mutating the model
        // in place.
        makeBaseWorkOrderModel(
            postCreateWorkOrderModel,
            currentDomainItem
        )

        return postCreateWorkOrderModel
    }

    /**
     * Both parent fields come from the parent's external id. A non-numeric id gives a sid of 0,
     * while the tracking id keeps the raw string.
     */
    private fun makeWorkOrderFromParentModel(
        entityType: String,
        woTemplateId: String,
        currentDomainItem: DomainItem,
        relatedParentDomainItem: DomainItem
    ): CreateWOFromWorkOrder {
        val createWorkOrderFromParentModel = CreateWOFromWorkOrder(
            parentTrackingId = relatedParentDomainItem.externalDomainItemId ?: "",
            parentWorkOrderSid = relatedParentDomainItem.externalDomainItemId?.toLongOrNull() ?: 0L,
            wotemplate = woTemplateId,
            applyToEntity = entityType
        )

        makeBaseWorkOrderModel(
            createWorkOrderFromParentModel,
            currentDomainItem
        )

        // Set after the shared fields, so the request always carries an explicit empty entity
        // list.
        createWorkOrderFromParentModel.entities = emptyList()

        return createWorkOrderFromParentModel
    }

    /**
     * The related item's external id must parse as an Int here; toInt throws NumberFormatException
     * otherwise.
     */
    private fun makeWorkOrderFromInspectionModel(
        entityType: String,
        woTemplateId: String,
        currentDomainItem: DomainItem,
        relatedParentDomainItem: DomainItem
    ): CreateWOFromInspection {
        val createWorkOrderFromInspectionModel = CreateWOFromInspection(
            applyToEntity = entityType,
            inspectionId = relatedParentDomainItem.externalDomainItemId?.toInt() ?: 0,
            wotemplate = woTemplateId
        )

        makeBaseWorkOrderModel(
            createWorkOrderFromInspectionModel,
            currentDomainItem
        )

        // Placeholder entity for the inspection based WorkOrder
        val entity = WorkOrderEntity()
        entity.entityType = entityType
        entity.featureType = entityType
        entity.entitySid = 0
        entity.entityUid = "0"
        entity.featureId = 0
        entity.featureUid = "0"
        createWorkOrderFromInspectionModel.entities = listOf(entity)

        return createWorkOrderFromInspectionModel
    }

    /**
     * Same shape as the inspection builder, with the related item's external id used as the
     * request id (it must parse as an Int). No placeholder entity is added.
     */
    private fun makeWorkOrderFromServiceRequestModel(
        entityType: String,
        woTemplateId: String,
        domainItem: DomainItem,
        relatedParentDomainItem: DomainItem
    ): CreateWOFromServiceRequest {
        val postCreateWorkOrderFromServiceRequestModel = CreateWOFromServiceRequest(
            applyToEntity = entityType,
            requestId = relatedParentDomainItem.externalDomainItemId?.toInt() ?: 0,
            wotemplate = woTemplateId
        )

        makeBaseWorkOrderModel(
            postCreateWorkOrderFromServiceRequestModel,
            domainItem
        )

        postCreateWorkOrderFromServiceRequestModel.entities = emptyList()

        return postCreateWorkOrderFromServiceRequestModel
    }

    /**
     * Copies shared fields from the item's values into any PostWorkOrderBase model, for all create
     * builders and the update. Text fields stay null when absent, numbers fall back to 0.0 and
     * sids fall back to 0. For example, num1 "12.5" gives 12.5 and "abc" gives 0.0.
     */
    private fun makeBaseWorkOrderModel(
        model: PostWorkOrderBase,
        currentDomainItem: DomainItem
    ) {
        with(currentDomainItem) {
            model.status = values["status"]?.toString()
            model.priority = values["priority"]?.toString()
            // Reads the singular key "instruction".
            model.instructions = values["instruction"]?.toString()
            // An absent start date becomes "" without calling the converter, whereas date1 to
            // date5 always pass through it.
            model.projectedStartDate = values["projStartDate"]?.toString()
                ?.let { JsonUtils.convertToCityworksDateFormat(it) } ?: ""
            // A value of "17" gives 17; a missing or non-integer value gives 0.
            model.submitToSid = values["submitToSid"]?.toString()?.toIntOrNull() ?: 0
            model.supervisorSid = values["supervisorSid"]?.toString()?.toIntOrNull() ?: 0

            model.levelId = values["levelId"]?.toString()
            model.facilityId = values["facilityId"]?.toString()
            model.address = values["woAddress"]?.toString()

            // A null date becomes "" before conversion, so the converter's handling of empty input
            // decides what is sent.
            model.date1 = convertToCityworksDateFormat(values["date1"]?.toString())
            model.date2 = convertToCityworksDateFormat(values["date2"]?.toString())
            model.date3 = convertToCityworksDateFormat(values["date3"]?.toString())
            model.date4 = convertToCityworksDateFormat(values["date4"]?.toString())
            model.date5 = convertToCityworksDateFormat(values["date5"]?.toString())

            model.num1 = values["num1"]?.toString()?.toDoubleOrNull() ?: 0.0
            model.num2 = values["num2"]?.toString()?.toDoubleOrNull() ?: 0.0
            model.num3 = values["num3"]?.toString()?.toDoubleOrNull() ?: 0.0
            model.num4 = values["num4"]?.toString()?.toDoubleOrNull() ?: 0.0
            model.num5 = values["num5"]?.toString()?.toDoubleOrNull() ?: 0.0

            model.text1 = values["text1"]?.toString()
            model.text2 = values["text2"]?.toString()
            model.text3 = values["text3"]?.toString()
            model.text4 = values["text4"]?.toString()
            model.text5 = values["text5"]?.toString()
            model.text6 = values["text6"]?.toString()
            model.text7 = values["text7"]?.toString()
            model.text8 = values["text8"]?.toString()
            model.text9 = values["text9"]?.toString()
            model.text10 = values["text10"]?.toString()
            model.text11 = values["text11"]?.toString()
            model.text12 = values["text12"]?.toString()
            model.text13 = values["text13"]?.toString()
            model.text14 = values["text14"]?.toString()
            model.text15 = values["text15"]?.toString()
            model.text16 = values["text16"]?.toString()
            model.text17 = values["text17"]?.toString()
            model.text18 = values["text18"]?.toString()
            model.text19 = values["text19"]?.toString()
            model.text20 = values["text20"]?.toString()
        }
    }

    /**
     * Wraps the JsonUtils converter so that null input is turned into an empty string first.
     */
    private fun convertToCityworksDateFormat(
        date: String?
    ): String {
        return JsonUtils.convertToCityworksDateFormat(date ?: "")
    }

    /**
     * Sends every field of an existing work order, then pushes its related data. If the update
     * fails, the method returns early: the item stays UNSYNCED and in the modified-id set, and no
     * assets, comments, costs, tasks or deletions are sent.
     */
    suspend fun updateWorkOrder(
        cityworksAPI: CityworksAPI,
        domainItem: DomainItem
    ) {
        val postWorkOrderBase = makePostWorkOrderBase(domainItem)

        LogUtils.i("Update WorkOrders...")
        val updateAnswer = cityworksAPI.updateWorkOrder(
            postWorkOrderBase
        )
        if (updateAnswer.isFailure || updateAnswer.value == null) {
            LogUtils.e("Cityworks WorkOrder Update API Failed: `${updateAnswer.message}` (${updateAnswer.errorCode})")
            return
        }
        // The status is set to SYNCED only after the update succeeds.
        domainItem.set("SYNC_STATUS", "SYNCED")

        // Saved as SYNCED before the follow-up pushes, so failures in those steps do not reset the
        // work order's own status.
        WorkData.updateWorkOrder(domainItem)
        LogUtils.i("Successfully Updated Cityworks WorkOrder id: ${domainItem.externalDomainItemId}")
        // This is where the id added during creation or editing leaves the modified-id set.
        State.getInstance().removeFromCityworksModifiedIds(domainItem.id)


        // Sync the Added and Updated Assets
        syncWorkOrderEntities(
            cityworksAPI,
            domainItem
        )

        // Sync Comments
        CommentsSync.workOrderCommentsPush(
            cityworksAPI,
            listOf(domainItem)
        )

        // Push Costs
        CostsSync.workOrderCostsPush(
            cityworksAPI,
            listOf(domainItem)
        )

        // Push Tasks
        val taskJson = domainItem.values["cw_tasks_json"] as String?
        WorkOrderTasks.workOrderTaskPush(cityworksAPI, taskJson)

        // Remove Deleted Entities
        removeWorkOrderEntities(cityworksAPI, domainItem)
    }

    /**
     * Builds the update model from the item's server id, completion fields, resolution, shared
     * fields and custom fields.
     */
    private fun makePostWorkOrderBase(
        domainItem: DomainItem
    ): UpdateWorkOrder {
        // Resolution options come from the "cw_ct_woreso" domain-value list held in ConfigData.
        val resolutionDomainValues =
            ConfigData.domainValues.get("cw_ct_woreso")
            .values
        // Maps the stored resolution id to its description. For example, a stored "R1" sends the
        // description of the entry whose id is "R1"; no match sends null.
        val resolution = resolutionDomainValues.firstOrNull {
            it.id == domainItem.values["resolution"]?.toString()
        }?.description
        // Unlike the shared fields, optional sids and units stay null when absent or unparsable,
        // while the three dates fall back to "". A non-numeric external id gives a workOrderSid of
        // 0.
        val postWorkOrderEntity = UpdateWorkOrder(
            trackingId = domainItem.externalDomainItemId,
            workOrderSid = domainItem.externalDomainItemId?.toLongOrNull() ?: 0L,
            completedBySid = domainItem.values["completedBySid"]?.toString()?.toIntOrNull(),
            projectSid = domainItem.values["projectSid"]?.toString()?.toIntOrNull(),
            unitsAccomplished = domainItem.values["unitsAccomplished"]?.toString()?.toDoubleOrNull(),
            unitsAccomplishedDesc = domainItem.values["unitsAccompDesc"]?.toString(),
            projectedFinishDate = domainItem.values["projFinishDate"]?.toString()?.run {
                JsonUtils.convertToCityworksDateFormat(
                    this
                )
            } ?: "",
            actualStartDate = domainItem.values["actualStartDate"]?.toString()?.run {
                JsonUtils.convertToCityworksDateFormat(
                    this
                )
            } ?: "",
            actualFinishDate = domainItem.values["actualFinishDate"]?.toString()?.run {
                JsonUtils.convertToCityworksDateFormat(
                    this
                )
            } ?: "",
            resolution = resolution
        )

        // Called after construction, so the update carries the same shared fields as a create.
        makeBaseWorkOrderModel(
            postWorkOrderEntity,
            domainItem
        )

        // Custom Fields
        val customFieldPayload =
            CustomFieldConfig.makePostCustomFieldPayload(
                domainItem,
                "woCustFieldCatId"
            )
        // An empty payload leaves customFieldValues at whatever the model holds by default.
        if (customFieldPayload.isNotEmpty()) {
            postWorkOrderEntity.customFieldValues = customFieldPayload
        }

        return postWorkOrderEntity
    }

    /**
     * Pushes child assets by status: ADDED is only added, UNSYNCED is only updated, and
     * ADDED_UNSYNCED is added and then updated. Because adds run first, such an entity is attached
     * before its update is sent.
     */
    private suspend fun syncWorkOrderEntities(
        cityworksAPI: CityworksAPI,
        parentDomainItem: DomainItem
    ) {
        val childDomainItems = DomainItem.findChildren(parentDomainItem.id)
        val updatedChildDomainItems = childDomainItems.filter {
            it.get("ASSET_SYNC_STATUS") == "UNSYNCED" ||
                    it.get("ASSET_SYNC_STATUS") == "ADDED_UNSYNCED"
        }
        val newChildDomainItems = childDomainItems.filter {
            it.get("ASSET_SYNC_STATUS") == "ADDED" ||
                    it.get("ASSET_SYNC_STATUS") == "ADDED_UNSYNCED"
        }

        // New Related Items
        val entityTypeToDomainItems = newChildDomainItems.groupBy { it.get("entityType")?.toString() ?: "" }
        // One add call per entity type; children with no entityType are grouped under "".
        entityTypeToDomainItems.forEach {
            val entityType = it.key
            val entityUids = it.value.mapNotNull {
                it.get("entityUid")?.toString()
            }

            LogUtils.i("Pushing New Child Assets EntityType - $entityType EntityUids - $entityUids")
            // A group whose children all lack an entityUid is skipped without a call.
            if (entityUids.isNotEmpty()) {
                // Requires the parent's external id to be numeric, since toLong throws on anything
                // else.
                val postWorkOrderEntity = PostWorkOrderEntity(
                    parentDomainItem.externalDomainItemId,
                    parentDomainItem.externalDomainItemId.toLong(),
                    entityType,
                    entityUids,
                    true
                )
                val answer = cityworksAPI.addWorkOrderEntities(postWorkOrderEntity)
                // An empty result list is treated the same as a failed call.
                if(answer.isFailure || answer.value == null || answer.value.isNullOrEmpty()){
                    LogUtils.e("Cityworks WorkOrder Add $entityType Entities API Failed: `${answer.message}` (${answer.errorCode})")
                    // Remove the Child Domain Item from local if it is not found on Cityworks as well
                    if(answer.isSuccess){
                        LogUtils.et("Could not find EntityType/EntityUids with $entityType/${entityUids.joinToString()} for WorkOrder ${parentDomainItem.externalDomainItemId}")
                        it.value.forEach {
                            WorkData.deleteAsset(it.id)
                        }
                    }
                } else {
                    LogUtils.i(
                        "Successfully Added the Entities($entityType) " +
                                "to WorkOrder id: ${parentDomainItem.externalDomainItemId}"
                    )
                }
            }
        }

        // Updated Related Items
        updatedChildDomainItems.forEach {
            // A child without an entityType is skipped; a missing uid is sent as an empty string.
            val entityType = it.get("entityType")?.toString() ?: return@forEach
            val entityUid = it.get("entityUid")?.toString() ?: ""
            // Any value that is not a Boolean counts as not completed.
            val workCompleted = it.get("workCompleted") as? Boolean ?: false

            LogUtils.i("Updating Asset Entity - EntityType - $entityType EntityUids - $entityUid")
            val removedPostWorkOrderEntity = UpdateWorkOrderEntity(
                entityType,
                entityUid,
                workCompleted,
                parentDomainItem.externalDomainItemId,
                parentDomainItem.externalDomainItemId.toLong()
            )
            val answer = cityworksAPI.updateWorkOrderEntity(removedPostWorkOrderEntity)
            if (answer.isFailure || answer.value == null) {
                LogUtils.e("Cityworks WorkOrder Update $entityType Entity API Failed: `${answer.message}` (${answer.errorCode})")
            } else {
                LogUtils.i(
                    "Successfully Updated the Entity($entityType - $entityUid) " +
                            "to WorkOrder id: ${parentDomainItem.externalDomainItemId}"
                )
            }
        }

    }

    /**
     * Reads a JSON list of deleted assets from "deleted_assets" and sends one remove call per
     * entity type. For example, with assets A and B of type pipe and C of type valve, if pipe
     * succeeds and valve fails, only C stays stored for the next sync.
     */
    private suspend fun removeWorkOrderEntities(
        cityworksAPI: CityworksAPI,
        parentDomainItem: DomainItem
    ) {
        val deletedAssetsString =
            parentDomainItem.values["deleted_assets"]?.toString()
        // Null, empty or blank means nothing is pending.
        if (deletedAssetsString.isNullOrBlank()) return

        // Malformed JSON makes kotlinx.serialization throw, and the exception leaves this method.
        val deletedAssets = Json.decodeFromString(
            ListSerializer(DeletedAssetModel.serializer()),
            deletedAssetsString
        )

        val entityTypeToDeletedAssets = deletedAssets.groupBy {
            it.entityType
        }
        // A working copy that shrinks as each entity-type group is removed successfully.
        val remainingDeletedAssets = deletedAssets.toMutableList()
        entityTypeToDeletedAssets.forEach {
            val entityType = it.key
            val entityUids = it.value.map {
                it.entityUid
            }

            LogUtils.i("Deleting Child Assets EntityType - $entityType EntityUids - $entityUids")
            val postWorkOrderEntity = PostWorkOrderEntity(
                parentDomainItem.externalDomainItemId,
                parentDomainItem.externalDomainItemId.toLong(),
                entityType,
                entityUids,
                true
            )
            val answer = cityworksAPI.removeWorkOrderEntities(postWorkOrderEntity)
            // An empty response leaves the group in the stored list.
            if (answer.isFailure || answer.value == null || answer.value.isNullOrEmpty()) {
                LogUtils.e("Cityworks WorkOrder Asset Deletion Entity API Failed - " +
                        "Type-$entityType / Uids - $entityUids : `${answer.message}` (${answer.errorCode})")
            } else {
                LogUtils.i(
                    "Successfully Deleted the Entities(" +
                            "Type-$entityType / ${answer.value}) " +
                            "in WorkOrder id: ${parentDomainItem.externalDomainItemId}"
                )

                // After a successful removal those assets are dropped from the stored list and
                // saved, so those removals are not sent again.
                remainingDeletedAssets.removeAll(it.value)
                // When nothing remains, "" is stored, which the blank check above treats as
                // nothing pending.
                parentDomainItem.values.put(
                    "deleted_assets",
                    if (remainingDeletedAssets.isEmpty()) "" else Json.encodeToString(
                        ListSerializer(DeletedAssetModel.serializer()),
                        remainingDeletedAssets
                    )
                )
                // Saved after each successful group, so progress survives a failure in a later
                // group.
                WorkOrdersDomainItemUtil.updateDomainItemValuesJson(parentDomainItem)
            }
        }
    }
}
