/*
 * Pushes locally edited inspection domain items to the remote inspection API. The companion sorts
 * items into new ones, which have no external id, and updated ones, which are UNSYNCED and have an
 * external id. For a new item, pushNewInspectionAndUpdateLocal creates the record through
 * createInspection, writes the returned id onto the item and then calls updateInspection.
 * updateInspection makes sure answer rows exist locally and builds an UpdateInspection payload
 * from the item's values plus answers for each template question. It may attach an entity, then
 * posts the payload; on success it marks the item SYNCED and pushes its comments and costs.
 * SYNC_STATUS and the State modified-id set move together: both are set after creation and cleared
 * after a successful update.
 */
package com.welvavex.unity.cityworks.inspections

import android.widget.Toast
import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.models.InspectionBase
import com.welvavex.cityworks.api.models.form.InspectionAnswer
import com.welvavex.cityworks.api.models.form.template.QuestionAnswerFormat
import com.welvavex.cityworks.api.models.inspection.CreateInspection
import com.welvavex.cityworks.api.models.inspection.CreateInspectionFromInspection
import com.welvavex.cityworks.api.models.inspection.CreateInspectionFromServiceRequest
import com.welvavex.cityworks.api.models.inspection.CreateInspectionFromWorkOrder
import com.welvavex.cityworks.api.models.inspection.PostInspectionBase
import com.welvavex.cityworks.api.models.inspection.UpdateInspection
import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.BaseUrlHelper
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.costs.CostsSync
import com.welvavex.unity.cityworks.sql.work.CityworksInspectionAnswers
import com.welvavex.unity.cityworks.sql.work.CityworksTemplateQuestion
import com.welvavex.unity.cityworks.workorders.CommentsSync
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.util.android.JsonUtils
import java.io.IOException

/**
 * Has no fields of its own. All data flows through method arguments and the local stores, so every
 * instance behaves the same way.
 */
class InspectionPush {

    companion object {
        /**
         * A lateinit slot for a shared instance. Reading it before anything assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: InspectionPush
        fun getNewDomainItems(): List<DomainItem> {
            // An item counts as new only by lacking externalDomainItemId.
            // pushNewInspectionAndUpdateLocal sets that id and marks the item UNSYNCED, so after a
            // successful create the item moves from this list to getUpdatedDomainItems.
            return InspectionsDomainItemUtil.findAllCityworksInspections().filter { it.externalDomainItemId == null }
        }

        fun getUpdatedDomainItems(): List<DomainItem> {
            // Both conditions must hold. An UNSYNCED item with no external id is left out here and
            // belongs to getNewDomainItems, so the two lists never overlap.
            return InspectionsDomainItemUtil.findAllCityworksInspections().filter { it.get("SYNC_STATUS") == "UNSYNCED" && it.externalDomainItemId != null }
        }
    }

    /**
     * Creates the inspection with CW API, stores the new ids locally and pushes its fields
     */
    suspend fun pushNewInspectionAndUpdateLocal(cityworksAPI: CityworksAPI, domainItem: DomainItem) {
        // A missing or non-numeric template value falls back to 0; for example "12a" gives 0. The
        // result is stored as an Int under inspTemplateId, which updateInspection and
        // makePostInspectionBase later cast back with as Int.
        val templateId = (domainItem.values["inspectionTemplate"]?.toString() ?: "").toIntOrNull() ?: 0

        val newInspectionBase = createInspection(cityworksAPI, domainItem)
        // A null result from createInspection and a returned id of 0 both end up as 0, so both
        // count as failure below.
        val newInspectionId = newInspectionBase?.inspectionId ?: 0

        if (newInspectionId == 0) {
            LogUtils.e("Failed to create Cityworks Inspection for Domain Item: ${domainItem.id}")
            // Returns without touching the local item. It keeps no external id and so still
            // appears in getNewDomainItems on the next run.
            return
        }

        // Update local
        domainItem.externalId = "${newInspectionId}"
        // The same id goes into externalId, externalDomainItemId and the inspectionId value.
        // updateInspection reads externalDomainItemId for the answer lookup and inspectionId for
        // the entity call, and makePostInspectionBase reads externalId for the payload id, so all
        // three must stay equal.
        domainItem.externalDomainItemId = "${newInspectionId}"
        // No separator is inserted between the base URL and the fixed path, so the base URL has to
        // end with one for this to form a full address.
        domainItem.externalDomainItemURL = "${BaseUrlHelper.getBaseUrl()}services/Ams/Inspection/ByIds"
        domainItem.values["inspectionId"] = "${newInspectionId}"
        domainItem.values["inspTemplateId"] = templateId
        // Dates from the create response replace the local values only when they are present.
        // makeBaseInspectionModel and makePostInspectionBase later read prjStartDate and
        // prjFinishDate from these values for the update payload.
        newInspectionBase?.prjStartDate?.let {
            domainItem.values["prjStartDate"] =
                it
        }
        newInspectionBase?.prjFinishDate?.let {
            domainItem.values["prjFinishDate"] =
                it
        }
        // The item is marked UNSYNCED and saved before the update call. If updateInspection
        // returns early, the item stays in getUpdatedDomainItems and a later push updates it again
        // instead of creating a second inspection.
        domainItem.set("SYNC_STATUS", "UNSYNCED")
        State.getInstance().addToCityworksModifiedIds(domainItem.id)
        WorkData.updateWorkOrder(domainItem)
        LogUtils.i("Successfully Created Cityworks Inspection id: $newInspectionId")
        // The create payload carries only the base fields and an empty answers list. Answers, the
        // entity link, the resolution and the finish dates go out in this follow-up update.
        updateInspection(
            cityworksAPI,
            domainItem
        )
    }

    /**
     * Pushes the Inspection with the updated fields with CW API
     */
    suspend fun updateInspection(
        cityworksAPI: CityworksAPI,
        domainItem: DomainItem
    ) {
        // Local answer rows are keyed by the numeric external id. A null id yields an empty list,
        // and a non-numeric id makes toInt throw NumberFormatException.
        var cityworksInspectionAnswers = domainItem.externalDomainItemId?.toInt()?.let {
            CityworksInspectionAnswers.findByInspectionId(it)
        } ?: listOf()

        // The cast requires inspTemplateId to be stored as an Int, as
        // pushNewInspectionAndUpdateLocal stores it; any other stored type makes the cast throw
        // ClassCastException.
        val cityworksTemplateQuestions =
            CityworksTemplateQuestion.findByTemplateId(
                domainItem.values["inspTemplateId"] as Int
            )

        // Populate Inspection Answers if not found or new answers to sync
        val inspectionAnswersRequired =
            cityworksInspectionAnswers.isEmpty() || cityworksInspectionAnswers.any { it.answerId == null }
        // Answers are fetched from the server only when template questions exist and either no
        // local rows exist or some row lacks an answerId. For example, three rows with one null
        // answerId trigger a fetch, while three rows that all have ids do not.
        if (inspectionAnswersRequired && cityworksTemplateQuestions.isNotEmpty()) {
            val newInspectionId = domainItem.externalDomainItemId.toInt()
            // Fetch the new Inspection Answers from CW
            LogUtils.i("New Inspection Answers...")
            val inspectionAnswersResult =
                cityworksAPI.fetchInspectionAnswers(listOf(newInspectionId))
            if (inspectionAnswersResult.isFailure) {
                LogUtils.e("Failed to received Cityworks Answers for Inspection id: $newInspectionId")
                // Stops before anything is posted. The item stays UNSYNCED, so a later run repeats
                // the fetch.
                return
            }
            // Populate inspection answers
            InspectionSync.persistInspectionAnswers(inspectionAnswersResult.value ?: listOf(), true)
            // Reads the rows back from the local store after persisting them, so the matching
            // below sees the server answer ids in the same form as the first lookup.
            cityworksInspectionAnswers =
                CityworksInspectionAnswers.findByInspectionId(domainItem.externalDomainItemId.toInt())
        }
        // Make a update payload and post it to CW
        val inspection = makePostInspectionBase(domainItem)
        // This is the empty list that makeBaseInspectionModel just set on the payload. The loop
        // appends to it in place, so the answers added here are the ones posted by
        // updateInspection.
        val answers = inspection.answers

        // Template questions and form attributes are joined by attributeColumnName. A question
        // with no matching attribute for the item's type is skipped without any log.
        if (cityworksTemplateQuestions.isNotEmpty()) {
            val formAttributes =
                CommonUtil.getAttributeDefinitionsByDomainItemType(domainItem.workOrderTypeId)

            for (cityworksTemplateQuestion: CityworksTemplateQuestion in cityworksTemplateQuestions) {
                val attribute =
                    formAttributes?.get(cityworksTemplateQuestion.attributeColumnName)
                if (attribute != null) {
                    val cityworksInspectionAnswer =
                        cityworksInspectionAnswers.firstOrNull { it.questionId == cityworksTemplateQuestion.questionId }
                    // One question can add several answers; for example, a multi-select value
                    // holding two ids adds two.
                    answers?.addAll(
                        makeInspectionAnswers(
                            attribute,
                            cityworksTemplateQuestion,
                            domainItem,
                            cityworksInspectionAnswer
                        )
                    )
                }
            }
        }

        // A missing or non-numeric inspectionId value becomes 0, and that 0 is then passed to
        // addInspectionEntity and used in the log line.
        val newInspectionId = (domainItem.values["inspectionId"]?.toString() ?: "").toIntOrNull() ?: 0
        val entityType = domainItem.values["entityType"]?.toString() ?: ""
        val entityUid = domainItem.values["entityUid"]?.toString() ?: ""

        // The entity is attached only when entityUid is non-empty; an empty entityType is still
        // sent. This runs before the update post, and a failure here does not stop the update.
        if (entityUid.isNotEmpty()) {
            addInspectionEntity(cityworksAPI, newInspectionId, entityType!!, entityUid!!)
        }

        val updateInspectionResponse =
            cityworksAPI.updateInspection(
                inspection
            )
        if (updateInspectionResponse.isFailure) {
            // Only a failure with a null or empty response value stops here. A failure whose value
            // is non-empty falls through, and the item is marked SYNCED the same way as a success.
            if (updateInspectionResponse.value.isNullOrEmpty()) {
                LogUtils.e("Failed to Update Inspection id: ${inspection.inspectionId}")
                // errorCode 2 gets a fixed permissions message. Any other code shows the server's
                // message to the user.
                if (updateInspectionResponse.errorCode == 2) {
                    LogUtils.e("Failed to update Cityworks Inspection due to insufficient create permissions.")
                    Platform.getInstance().showToast(
                        "Failed to update Cityworks Inspection due to insufficient create permissions. Please contact your Cityworks Administrator.",
                        Toast.LENGTH_LONG
                    )
                } else {
                    LogUtils.e("Cityworks Inspection Update API Failed: `${updateInspectionResponse.message}` (${updateInspectionResponse.errorCode})")
                    Platform.getInstance().showToast(
                        "Failed to update Cityworks Inspection: `${updateInspectionResponse.message}` Please contact your Cityworks Administrator.",
                        Toast.LENGTH_LONG
                    )
                }
                // The item stays UNSYNCED and in the modified-id set, and its comments and costs
                // are not pushed.
                return
            }
        }

        // Update SYNC Status in Local
        domainItem.set("SYNC_STATUS", "SYNCED")
        // Saving SYNCED drops the item from getUpdatedDomainItems. The modified id is removed only
        // after this write.
        WorkData.updateWorkOrder(domainItem)
        State.getInstance().removeFromCityworksModifiedIds(domainItem.id)
        LogUtils.i("Successfully Updated Cityworks Inspection id: $newInspectionId")
        // Comments and costs are pushed only after the inspection update gets past the failure
        // check, each for this single item.
        CommentsSync.inspectionCommentsPush(
            cityworksAPI,
            listOf(
                domainItem
            )
        )
        CostsSync.inspectionCostsPush(
            cityworksAPI,
            listOf(domainItem)
        )
    }

    /**
     * Create a new inspection with CW API
     */
    private suspend fun createInspection(
        cityworksAPI: CityworksAPI,
        domainItem: DomainItem
    ): InspectionBase? {
        // The first related item is used as the parent
        val parentDomainItem =
            DomainItem.findCityworksRelatedChildren(domainItem.id)
                .getOrNull(0)
        // The parent's source type picks the create endpoint. It is looked up only when a related
        // item exists.
        val parentTypeSource =
            parentDomainItem?.let { CityworksConfig.getWorkOrderTypeSource(it.workOrderTypeId) }
        // A related item without an external id is ignored, and a standalone inspection is created
        // instead. A source that is neither a work order nor a service request is treated as a
        // parent inspection.
        val result = if (parentDomainItem != null && parentDomainItem.externalDomainItemId != null) {
            if (parentTypeSource == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER) {
                val createInspection = makeInspectionFromWorkOrderModel(parentDomainItem, domainItem)
                LogUtils.i("Cityworks Create Inspection From WorkOrder Payload \n $createInspection")
                cityworksAPI.createInspectionFromWorkOrder(createInspection)
            } else if (parentTypeSource == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_SERVICEREQUEST) {
                // Arguments go in as (current, parent) here, the reverse of the other two
                // builders, to match the parameter order of makeInspectionFromServiceRequestModel.
                val createInspection = makeInspectionFromServiceRequestModel(domainItem, parentDomainItem)
                LogUtils.i("Cityworks Create Inspection From ServiceRequest Payload \n $createInspection")
                cityworksAPI.createInspectionFromServiceRequest(createInspection)
            } else {
                val createInspection = makeInspectionFromParentModel(parentDomainItem, domainItem)
                LogUtils.i("Cityworks Create Inspection From ParentInspection Payload \n $createInspection")
                cityworksAPI.createInspectionFromParent(createInspection)
            }
        } else {
            val createInspection = makeInspectionModel(domainItem)
            LogUtils.i("Cityworks Create Inspection Payload \n $createInspection")
            cityworksAPI.createInspection(createInspection)
        }
        // A call that succeeds but returns a null body is also treated as failure.
        if (result.isFailure || result.value == null) {
            LogUtils.e(
                "Response Status Code: ${result.errorCode}\n" +
                        "Response Message: ${result.message}"
            )
            if (result.errorCode == 2) {
                LogUtils.e("Failed to create Cityworks Inspection due to insufficient create permissions.")
                Platform.getInstance().showToast(
                    "Failed to create Cityworks Inspection due to insufficient create permissions. Please contact your Cityworks Administrator.",
                    Toast.LENGTH_LONG
                )
            } else {
                LogUtils.e("Cityworks Inspection Create API Failed: `${result.message}` (${result.errorCode})")
                Platform.getInstance().showToast(
                    "Failed to create Cityworks Inspection: `${result.message}` Please contact your Cityworks Administrator.",
                    Toast.LENGTH_LONG
                )
            }
            // The caller turns null into id 0 and leaves the item unchanged.
            return null
        }
        return result.value
    }

    /**
     * Makes payload with attributes from the parent inspection
     */
    private fun makeInspectionFromParentModel(
        parentDomainItem: DomainItem,
        currentDomainItem: DomainItem
    ): CreateInspectionFromInspection {
        // A missing entity type or uid becomes an empty string, and a missing or unparsable
        // entitySid becomes 0, so the entity fields are never null.
        val entityType = currentDomainItem.values["entityType"]?.toString() ?: ""
        val entitySID = currentDomainItem.values["entitySid"]?.toString()?.toIntOrNull()
            ?: 0
        val entityUID = currentDomainItem.values["entityUid"]?.toString() ?: ""

        // Uses the raw geometry centre, whereas makeInspectionModel projects the geometry first.
        val geometry = currentDomainItem.geometry.centre
        val inspectionTemplateId =
            currentDomainItem.values["inspectionTemplate"]?.toString()?.toIntOrNull()
                ?: 0

        // The feature fields copy the entity fields, so the same sid, uid and type are sent under
        // both sets of names.
        val entity = WorkOrderEntity().apply {
            this.entitySid = entitySID
            this.entityUid = entityUID!!
            this.entityType = entityType!!
            this.featureId = entitySID
            this.featureUid = entityUID
            this.featureType = entityType
        }

        // The parent's external id is converted with toInt, which throws NumberFormatException if
        // the id is not numeric.
        val inspection = CreateInspectionFromInspection(
            inspectionTemplateId,
            entityType!!,
            entity!!,
            true,
            geometry.x,
            geometry.y,
            parentDomainItem.externalDomainItemId.toInt()
        )
        // Fills the shared base fields after construction, including a fresh empty answers list.
        makeBaseInspectionModel(inspection, currentDomainItem)
        return inspection
    }


    /**
     * Makes payload with attributes from the parent work order
     */
    private fun makeInspectionFromWorkOrderModel(
        parentDomainItem: DomainItem,
        currentDomainItem: DomainItem
    ): CreateInspectionFromWorkOrder {
        val entityType = currentDomainItem.values["entityType"]?.toString() ?: ""
        val entitySID = currentDomainItem.values["entitySid"]?.toString()?.toIntOrNull()
            ?: 0
        val entityUID = currentDomainItem.values["entityUid"]?.toString() ?: ""

        val geometry = currentDomainItem.geometry.centre
        val inspectionTemplateId =
            currentDomainItem.values["inspectionTemplate"]?.toString()?.toIntOrNull()
                ?: 0

        // Builds the same mirrored entity as the parent-inspection builder.
        val entity = WorkOrderEntity().apply {
            this.entitySid = entitySID
            this.entityUid = entityUID!!
            this.entityType = entityType!!
            this.featureId = entitySID
            this.featureUid = entityUID
            this.featureType = entityType
        }

        // The parent work order id is sent twice, once as the raw string and once as a Long;
        // toLong throws if the id is not numeric.
        val inspection = CreateInspectionFromWorkOrder(
            inspectionTemplateId,
            entityType!!,
            entity!!,
            true,
            geometry.x,
            geometry.y,
            null,
            parentDomainItem.externalDomainItemId,
            parentDomainItem.externalDomainItemId.toLong()
        )
        makeBaseInspectionModel(inspection, currentDomainItem)
        return inspection
    }
    /**
     * Makes payload with attributes from the parent service request
     */
    private fun makeInspectionFromServiceRequestModel(
        currentDomainItem: DomainItem,
        parentDomainItem: DomainItem
    ): CreateInspectionFromServiceRequest {
        val entityType = currentDomainItem.values["entityType"]?.toString() ?: ""
        val entitySID = currentDomainItem.values["entitySid"]?.toString()?.toIntOrNull()
            ?: 0
        val entityUID = currentDomainItem.values["entityUid"]?.toString() ?: ""

        val geometry = currentDomainItem.geometry.centre
        val inspectionTemplateId =
            currentDomainItem.values["inspectionTemplate"]?.toString()?.toIntOrNull()
                ?: 0

        // Same entity construction as the other builders; only the final payload type and its
        // parent id differ.
        val entity = WorkOrderEntity().apply {
            this.entitySid = entitySID
            this.entityUid = entityUID!!
            this.entityType = entityType!!
            this.featureId = entitySID
            this.featureUid = entityUID
            this.featureType = entityType
        }
        // Unlike the other two parent builders, a non-numeric service request id becomes 0 instead
        // of throwing.
        val request = CreateInspectionFromServiceRequest(inspectionTemplateId, entityType!!,entity!!,geometry.x,geometry.y,true,parentDomainItem.externalDomainItemId.toIntOrNull()?: 0)
        makeBaseInspectionModel(request, currentDomainItem)
        return request
    }

    /**
     * Makes payload with attributes from the domain item
     */
    private fun makeInspectionModel(
        currentDomainItem: DomainItem
    ): CreateInspection {
        val entityType = currentDomainItem.values["entityType"]?.toString() ?: ""
        val entitySID = currentDomainItem.values["entitySid"]?.toString()?.toIntOrNull()
            ?: 0
        val entityUID = currentDomainItem.values["entityUid"]?.toString() ?: ""
        // Only this standalone builder projects the geometry through CommonUtil before taking its
        // centre.
        val geometry = CommonUtil.getCityworksProjectedGeometry(currentDomainItem)
        val inspectionTemplateId =
            currentDomainItem.values["inspectionTemplate"]?.toString()?.toIntOrNull()
                ?: 0

        // Same mirrored entity as the parent builders, used here with no parent id.
        val entity = WorkOrderEntity().apply {
            this.entitySid = entitySID
            this.entityUid = entityUID!!
            this.entityType = entityType!!
            this.featureId = entitySID
            this.featureUid = entityUID
            this.featureType = entityType
        }

        val inspection = CreateInspection(
            inspectionTemplateId,
            entityType!!,
            entity!!,
            true,
            geometry.centre.x,
            geometry.centre.y
        )
        makeBaseInspectionModel(inspection, currentDomainItem)
        return inspection
    }

    /**
     * Links an entity to an existing inspection with a body built by string templating rather than
     * a model object; UpdateXY is always true.
     */
    private suspend fun addInspectionEntity(
        cityworksAPI: CityworksAPI,
        inspectionId: Int,
        entityType: String,
        entityUid: String
    ) {
        val payload = """
            {
                "InspectionId": ${inspectionId},
                "EntityType": "${entityType}",
                "EntityUid": "${entityUid}",
                "UpdateXY":true
            }
        """.trimIndent()

        LogUtils.i("Cityworks Add Inspection Entity Payload \n $payload")

        val addEntityResponse =
            cityworksAPI.addEntityByPayload(payload)
        // A failure only logs and shows a toast. The method returns nothing, so updateInspection
        // goes on to its update in every case.
        if (addEntityResponse.isFailure) {
            if (addEntityResponse.value.isNullOrEmpty()) {
                LogUtils.e("Failed to Add Entity for Inspection id: $inspectionId")
                // Error code 2 reuses the permission message shown for update failures.
                if (addEntityResponse.errorCode == 2) {
                    LogUtils.e("Failed to Add Entity for Cityworks Inspection.")
                    Platform.getInstance().showToast(
                        "Failed to update Cityworks Inspection due to insufficient create permissions. Please contact your Cityworks Administrator.",
                        Toast.LENGTH_LONG
                    )
                } else {
                    LogUtils.e("Cityworks Inspection Add Entity API Failed: `${addEntityResponse.message}` (${addEntityResponse.errorCode})")
                    Platform.getInstance().showToast(
                        "Failed to Add Entity to Cityworks Inspection: `${addEntityResponse.message}` Please contact your Cityworks Administrator.",
                        Toast.LENGTH_LONG
                    )
                }
                return
            }
        }
    }

    /**
     * Makes payload with attributes from the domain item
     * Includes '
     * answers
     * resolution
     * actFinishDate
     * prjFinishDate'
     */
    private fun makePostInspectionBase(
        domainItem: DomainItem
    ): UpdateInspection {
        // The resolution is looked up in the cw_ct_inspreso domain table by matching the entry's
        // id against the stored value's string form, and is sent as that entry's description. A
        // missing or unknown value yields null.
        val resolution = ConfigData.domainValues["cw_ct_inspreso"].values.firstOrNull {
            it.id == domainItem.values["resolution"]?.toString()
        }?.description
        // The payload id comes from externalId through toInt, which throws on a non-numeric id.
        // The template id relies on inspTemplateId being stored as an Int.
        val inspection = UpdateInspection(
            inspectionId = domainItem.externalId.toInt(),
            inspectedByEmployeeSid = domainItem.values["inspectedBySid"]?.toString()?.toIntOrNull(),
            inspectionDate = domainItem.values["inspDate"]?.toString(),
            inspectionTemplate_Id = domainItem.values["inspTemplateId"] as Int
        )
        // Besides the shared fields, this resets answers to the empty list that updateInspection
        // then fills.
        makeBaseInspectionModel(inspection, domainItem)
        // A missing finish date is sent as an empty string rather than null, and the same holds
        // for the projected finish date.
        inspection.actualFinishDate =
            (domainItem.values["actFinishDate"]?.toString()
                ?.let { JsonUtils.convertToCityworksDateFormat(it) }) ?: ""
        inspection.projectedFinishDate =
            (domainItem.values["prjFinishDate"]?.toString()
                ?.let { JsonUtils.convertToCityworksDateFormat(it) }) ?: ""
        inspection.resolution = resolution
        return inspection
    }

    /**
     * Makes payload with attributes from the domain item
     * Includes
     * All the base attributes of inspection
     * prjStartDate
     * projectedStartDate
     */
    private fun makeBaseInspectionModel(
        inspection: PostInspectionBase,
        currentDomainItem: DomainItem
    ) {
        // Shared by all four create payloads and the update payload, so a change here affects
        // every request.
        inspection.status = currentDomainItem.values["status"]?.toString()
        inspection.priority = currentDomainItem.values["priority"]?.toString()
        // The same local prjStartDate value is written to both projectedStartDate and
        // prjStartDate.
        inspection.projectedStartDate =
            (currentDomainItem.values["prjStartDate"]?.toString()
                ?.let { JsonUtils.convertToCityworksDateFormat(it) }) ?: ""
        inspection.prjStartDate =
            (currentDomainItem.values["prjStartDate"]?.toString()
                ?.let { JsonUtils.convertToCityworksDateFormat(it) }) ?: ""
        // A missing or non-numeric submitToEmployeeSid is sent as 0.
        inspection.submitToEmployeeSid =
            currentDomainItem.values["submitToEmployeeSid"]?.toString()?.toIntOrNull()
                ?: 0
        // Replaces any earlier answers list. Callers add answers only after this call.
        inspection.answers = ArrayList()
        inspection.foremanRecomnd = currentDomainItem.values["foremanRecomnd"]?.toString()
        inspection.observationSum = currentDomainItem.values["observationSum"]?.toString()
        inspection.repairsMade = currentDomainItem.values["repairsMade"]?.toString()
        inspection.metadata = currentDomainItem.values["metadata"]?.toString()
        inspection.level_Id = currentDomainItem.values["level_Id"]?.toString()
        inspection.facility_Id = currentDomainItem.values["facility_Id"]?.toString()
        inspection.location = currentDomainItem.values["location"]?.toString()
        // The custom dates go through the private helper, so a missing value is passed to the
        // converter as an empty string instead of being skipped.
        inspection.date1 =
            convertToCityworksDateFormat(currentDomainItem.values["date1"]?.toString())
        inspection.date2 =
            convertToCityworksDateFormat(currentDomainItem.values["date2"]?.toString())
        inspection.date3 =
            convertToCityworksDateFormat(currentDomainItem.values["date3"]?.toString())
        inspection.date4 =
            convertToCityworksDateFormat(currentDomainItem.values["date4"]?.toString())
        inspection.date5 =
            convertToCityworksDateFormat(currentDomainItem.values["date5"]?.toString())
        // A missing or non-numeric number is sent as 0.0, while a missing text field below stays
        // null.
        inspection.num1 =
            currentDomainItem.values["num1"]?.toString()?.toDoubleOrNull() ?: 0.0
        inspection.num2 =
            currentDomainItem.values["num2"]?.toString()?.toDoubleOrNull() ?: 0.0
        inspection.num3 =
            currentDomainItem.values["num3"]?.toString()?.toDoubleOrNull() ?: 0.0
        inspection.num4 =
            currentDomainItem.values["num4"]?.toString()?.toDoubleOrNull() ?: 0.0
        inspection.num5 =
            currentDomainItem.values["num5"]?.toString()?.toDoubleOrNull() ?: 0.0
        inspection.text1 = currentDomainItem.values["text1"]?.toString()
        inspection.text2 = currentDomainItem.values["text2"]?.toString()
        inspection.text3 = currentDomainItem.values["text3"]?.toString()
        inspection.text4 = currentDomainItem.values["text4"]?.toString()
        inspection.text5 = currentDomainItem.values["text5"]?.toString()
        inspection.text6 = currentDomainItem.values["text6"]?.toString()
        inspection.text7 = currentDomainItem.values["text7"]?.toString()
        inspection.text8 = currentDomainItem.values["text8"]?.toString()
        inspection.text9 = currentDomainItem.values["text9"]?.toString()
        inspection.text10 = currentDomainItem.values["text10"]?.toString()
    }

    /**
     * Maps null to an empty string so JsonUtils always receives a non-null value.
     */
    private fun convertToCityworksDateFormat(date: String?): String {
        return JsonUtils.convertToCityworksDateFormat(date ?: "")
    }

    /**
     * Makes inspection answers from Attribute definition, DomainItem, Template Question and
     * Inspection Answer
     * @param attributeDefinition
     * @param cityworksTemplateQuestion
     * @param domainItem
     * @param cityworksInspectionAnswer
     * @return List of InspectionAnswer
     */
    private fun makeInspectionAnswers(
        attributeDefinition: AttributeDefinition,
        cityworksTemplateQuestion: CityworksTemplateQuestion,
        domainItem: DomainItem,
        cityworksInspectionAnswer: CityworksInspectionAnswers?
    ): List<InspectionAnswer> {
        // Builds zero, one or several answers for one question, depending on the field type and
        // the stored value.
        val answers: ArrayList<InspectionAnswer> = ArrayList()
        // The cast expects the stored value to be a String or null; any other type throws
        // ClassCastException.
        val attributeValue =
            domainItem.values[cityworksTemplateQuestion.attributeColumnName] as String?
        val questionId = cityworksTemplateQuestion.questionId

        // A question with no stored value still sends one answer. The value is null, which
        // makeInspectionAnswer turns into an empty string, and the local answerId is kept.
        if (questionId != null && attributeValue == null) {
            answers.add(
                makeInspectionAnswer(
                    cityworksInspectionAnswer?.answerId,
                    null,
                    domainItem.externalDomainItemId,
                    questionId
                )
            )
            return answers
        }
        try {
            // Date fields are reformatted with convertToCityworksQAFormat and sent with the local
            // answerId.
            if (attributeDefinition.type == FieldType.FieldTypeDate.name && attributeValue != null) {
                answers.add(
                    makeInspectionAnswer(
                        cityworksInspectionAnswer?.answerId,
                        JsonUtils.convertToCityworksQAFormat(attributeValue),
                        domainItem.externalDomainItemId,
                        questionId!!
                    )
                )
            } else {
                // Other values are parsed as JSON. An array, a number or a quoted string parses,
                // while plain text such as abc makes readTree throw, and that is handled by the
                // IOException branch.
                val answerJson = JsonUtils.getSharedObjectMapper().readTree(attributeValue)
                // An array becomes one answer per element only for multi-select attributes. Each
                // element's number is passed as the id argument in place of the local answerId;
                // for example, [3,7] gives two answers built from 3 and 7.
                if (answerJson.isArray && attributeDefinition.isAllowMultiSelect) {
                    val referenceDataTable =
                        ConfigData.domainValues[attributeDefinition.referenceDataTable].values
                    for (node in answerJson) {
                        // Only reference entries whose id is a Long can match. An element with no
                        // match gets a null description, which is sent as an empty value.
                        val domainValue = referenceDataTable.firstOrNull { it.id is Long && node.asLong() == it.id as Long }
                        answers.add(
                            makeInspectionAnswer(
                                node.asInt(),
                                domainValue?.description,
                                domainItem.externalDomainItemId,
                                questionId!!
                            )
                        )
                    }
                } else if (!attributeDefinition.referenceDataTable.isNullOrEmpty()) {
                    // For a single reference value, the parsed number is used both to find the
                    // description and as the id argument, instead of the local answerId.
                    val referenceDataTable =
                        ConfigData.domainValues[attributeDefinition.referenceDataTable].values
                    val domainValue = referenceDataTable.firstOrNull { it.id is Long && answerJson.asLong() == it.id as Long }
                    answers.add(
                        makeInspectionAnswer(
                            answerJson.asInt(),
                            domainValue?.description,
                            domainItem.externalDomainItemId,
                            questionId!!
                        )
                    )
                } else {
                    // A plain value goes out as its stored text, with the local answerId.
                    var answerValue = attributeValue
                    if (attributeDefinition.type == FieldType.FieldTypeBoolean.name) {
                        // Only the exact string true maps to CHECKED; anything else, including
                        // True, becomes UNCHECK.
                        answerValue = if (attributeValue == "true") QuestionAnswerFormat.CHECKED.name else QuestionAnswerFormat.UNCHECK.name
                    }
                    answers.add(
                        makeInspectionAnswer(
                            cityworksInspectionAnswer?.answerId,
                            answerValue,
                            domainItem.externalDomainItemId,
                            questionId!!
                        )
                    )
                }
            }
        } catch (exception: IOException) {
            // After a parse failure, only string fields still send an answer, using the raw text.
            // For any other type the question produces no answer and an error is logged.
            if (attributeDefinition.type == FieldType.FieldTypeString.name) {
                answers.add(
                    makeInspectionAnswer(
                        cityworksInspectionAnswer?.answerId,
                        attributeValue,
                        domainItem.externalDomainItemId,
                        questionId!!
                    )
                )
            } else {
                LogUtils.e("Error While converting to Cityworks object - ${exception.message}")
            }
        }
        return answers
    }

    /**
     * Both ids pass through CommonUtil.invertTheSign before being sent, with a missing answer id
     * passed in as 0. A null value becomes an empty string, and the inspection id string must be
     * numeric or toInt throws.
     */
    fun makeInspectionAnswer(
        unityId: Int?,
        value: String?,
        inspectionId: String,
        attributeId: Int
    ): InspectionAnswer {
        val id = CommonUtil.invertTheSign(unityId ?: 0).toInt()
        val questionId = CommonUtil.invertTheSign(attributeId).toInt()
        return InspectionAnswer(id, value ?: "", inspectionId.toInt(), questionId)
    }
}
