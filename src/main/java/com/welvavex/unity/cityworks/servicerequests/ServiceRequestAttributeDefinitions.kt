/*
 * Builds the Cityworks service request form layout as a map from display groups to the attribute
 * definitions shown in each. createDisplayGroupsAndAttributes is the entry point: it creates each
 * group, then hands that group to a private builder, which makes the group's definitions and links
 * them back through the group's id. Every group and every definition takes its id from
 * Sequence.getNextVal(), so the ids follow the order of these calls. One group goes into the
 * caller's list instead of the map. The Costs group's definitions come from the shared cost and
 * labor definition builders.
 */
package com.welvavex.unity.cityworks.servicerequests

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.costs.attributedefinitions.CostsJsonAttributeDefinitions
import com.welvavex.unity.cityworks.costs.attributedefinitions.LaborCostAttributeDefinitions
import com.welvavex.unity.cityworks.workorders.CommentsStatus
import com.welvavex.unity.db.config.AttributeDisplayGroupData
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText

/**
 * Service request attribute definitions
 */
object ServiceRequestAttributeDefinitions {

    /**
     * Each position is passed as the sort value of the matching display group. The values are not
     * contiguous: Location is 2, Attachments is 102, and the three related groups run from 105 to
     * 107.
     */
    enum class ServiceRequestDisplayGroupSortOrder(val position: Int) {
        General(0),
        CustomField(1),
        Location(2),
        Attachments(102),
        Costs(104),
        RelatedInspections(105),
        RelatedWorkOrders(106),
        RelatedServiceRequest(107),
        RelatedPllTask(108),
        UniversalCustomField(109)
    }

    /**
     * The returned map holds seven groups: General, Location, Attachments, Costs and the three
     * related groups. As a side effect, the CustomField group is appended to displayGroups, so a
     * caller that needs all eight groups has to read both the map and the list. defaultPriority is
     * passed on unchanged as the priority attribute's default value.
     */
    fun createDisplayGroupsAndAttributes(formDefinitionId: Long, defaultPriority: String?, displayGroups: MutableList<AttributeDisplayGroupData>): Map<AttributeDisplayGroupData, List<AttributeDefinition>> {
        LogUtils.d("Constructing the AttributeDefinitions for Cityworks Inspection form")
        // mutableMapOf keeps insertion order, so iterating over the result gives the groups in the
        // order they are created below, which is also ascending position order (0, 2, 102, 104,
        // 105, 106, 107).
        val attributeDisplayGroups = mutableMapOf<AttributeDisplayGroupData, List<AttributeDefinition>>()

        // The group is built before its attributes because each attribute stores this group's id
        // as displayGroupDataId. As a result, the group's id is drawn from the sequence before any
        // of its attributes' ids.
        val generalDisplayGroupData = AttributeDisplayGroupData(
            Sequence.getNextVal(),
            getText(R.string.tab_title_general),
            ServiceRequestDisplayGroupSortOrder.General.position,
            formDefinitionId
        )
        // Draws eleven more ids from the sequence, one per General attribute, before the
        // CustomField group takes its id.
        val generalAttributeDefinitions = createGeneralAttributes(formDefinitionId, generalDisplayGroupData, defaultPriority)
        attributeDisplayGroups[generalDisplayGroupData] = generalAttributeDefinitions

        // This group gets no attribute definitions here, so it goes into the caller's list instead
        // of the returned map. It still draws its id from Sequence.getNextVal(), between the General
        // and Location ids.
        displayGroups += AttributeDisplayGroupData(
            Sequence.getNextVal(),
            getText(R.string.cityworks_custom_fields),
            ServiceRequestDisplayGroupSortOrder.CustomField.position,
            formDefinitionId
        )

        val locationDisplayGroupData = AttributeDisplayGroupData(
            Sequence.getNextVal(),
            getText(R.string.location),
            ServiceRequestDisplayGroupSortOrder.Location.position,
            formDefinitionId
        )
        val locationAttributeDefinitions = createLocationAttributes(formDefinitionId, locationDisplayGroupData)
        attributeDisplayGroups[locationDisplayGroupData] = locationAttributeDefinitions

        // Attachments gets a single photo list definition, placed at group position 102.
        val attachmentsDisplayGroupData = AttributeDisplayGroupData(
            Sequence.getNextVal(),
            getText(R.string.attachments_tab),
            ServiceRequestDisplayGroupSortOrder.Attachments.position,
            formDefinitionId
        )
        attributeDisplayGroups[attachmentsDisplayGroupData] = createAttachmentAttribute(formDefinitionId, attachmentsDisplayGroupData)

        // The cost definitions are built against this group's id, so the group must exist before
        // createCostAttributes runs.
        val costDisplayGroupData = AttributeDisplayGroupData(
            Sequence.getNextVal(),
            getText(R.string.costs),
            ServiceRequestDisplayGroupSortOrder.Costs.position,
            formDefinitionId
        )
        val costAttributeDefinitions = createCostAttributes(formDefinitionId, costDisplayGroupData)
        attributeDisplayGroups[costDisplayGroupData] = costAttributeDefinitions

        // The three related-activity groups are added to the same map last, so their entries come
        // after Costs when the map is iterated.
        createRelatedActivityAttributes(attributeDisplayGroups, formDefinitionId)

        return attributeDisplayGroups
    }

    /**
     * Adds three groups, each holding one list attribute of FieldTypeDomainItems, with columns
     * cw_inspections, cw_workorders and cw_servicerequests. Each group's id is drawn just before
     * the id of its single attribute. Every attribute has sortOrder 1 because it is alone in its
     * group, and it reuses the group title as both label and hint.
     */
    private fun createRelatedActivityAttributes(attributeDisplayGroups: MutableMap<AttributeDisplayGroupData, List<AttributeDefinition>>, formDefinitionId: Long) {

        val relatedInspectionsData = AttributeDisplayGroupData(
            Sequence.getNextVal(),
            getText(R.string.related_inspections),
            ServiceRequestDisplayGroupSortOrder.RelatedInspections.position,
            formDefinitionId
        )

        attributeDisplayGroups[relatedInspectionsData] = listOf(
            CityworksConfig.createAttributeDefinition(
                id = Sequence.getNextVal(),
                columnName = "cw_inspections",
                label = getText(R.string.related_inspections),
                sortOrder = 1,
                hint = getText(R.string.related_inspections),
                type = "list",
                length = 255,
                isRequired = false,
                isEnabled = true,
                isVisible = true,
                fieldTypeName = FieldType.FieldTypeDomainItems.name,
                formDefinitionId = formDefinitionId,
                displayGroupDataId = relatedInspectionsData.id
            )
        )

        // Same shape as the inspections group; only the title, position 106 and column
        // cw_workorders differ.
        val relatedWorkOrdersData = AttributeDisplayGroupData(
            Sequence.getNextVal(),
            getText(R.string.related_work_orders),
            ServiceRequestDisplayGroupSortOrder.RelatedWorkOrders.position,
            formDefinitionId
        )

        attributeDisplayGroups[relatedWorkOrdersData] = listOf(
            CityworksConfig.createAttributeDefinition(
                id = Sequence.getNextVal(),
                columnName = "cw_workorders",
                label = getText(R.string.related_work_orders),
                sortOrder = 1,
                hint = getText(R.string.related_work_orders),
                type = "list",
                length = 255,
                isRequired = false,
                isEnabled = true,
                isVisible = true,
                fieldTypeName = FieldType.FieldTypeDomainItems.name,
                formDefinitionId = formDefinitionId,
                displayGroupDataId = relatedWorkOrdersData.id
            )
        )

        // Same shape again, with position 107 and column cw_servicerequests.
        val relatedServiceRequestsData = AttributeDisplayGroupData(
            Sequence.getNextVal(),
            getText(R.string.related_service_requests),
            ServiceRequestDisplayGroupSortOrder.RelatedServiceRequest.position,
            formDefinitionId
        )

        attributeDisplayGroups[relatedServiceRequestsData] = listOf(
            CityworksConfig.createAttributeDefinition(
                id = Sequence.getNextVal(),
                columnName = "cw_servicerequests",
                label = getText(R.string.related_service_requests),
                sortOrder = 1,
                hint = getText(R.string.related_service_requests),
                type = "list",
                length = 255,
                isRequired = false,
                isEnabled = true,
                isVisible = true,
                fieldTypeName = FieldType.FieldTypeDomainItems.name,
                formDefinitionId = formDefinitionId,
                displayGroupDataId = relatedServiceRequestsData.id
            )
        )

    }

    /**
     * Builds eleven General definitions. Nine are tied to the General group through
     * displayGroupDataId. The other two, comments_comment and comment_status, set no group and are
     * instead children of the comments JSON attribute through parentAttribute.
     */
    private fun createGeneralAttributes(formDefinitionId: Long, generalDisplayGroupData: AttributeDisplayGroupData, defaultPriority: String?): List<AttributeDefinition> {
        // index++ hands out the current value and then increments it, so workOrderType gets 0,
        // status gets 1, and so on up to resolution at 9. requestId reads index without
        // incrementing it and gets 10.
        var index = 0
        val workOrderType = CityworksConfig.createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "workOrderType",
            label = getText(R.string.labor_description),
            sortOrder = index++,
            hint = getText(R.string.labor_description),
            defaultValue = "1",
            tableName = "work_order_type",
            fieldTypeName = FieldType.FieldTypeInteger.name,
            isMultiValue = false,
            isCalculated = false,
            formDefinitionId = formDefinitionId,
            displayGroupDataId = generalDisplayGroupData.getId()
        )

        // A coded value tied to the table city_works_service_request_status, with length 10; it is
        // not required.
        val status = CityworksConfig.createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "status",
            label = "status",
            sortOrder = index++,
            hint = getText(R.string.cityworks_status),
            defaultValue = "",
            tableName = "city_works_service_request_status",
            length = 10,
            isRequired = false,
            isEnabled = true,
            isVisible = true,
            fieldTypeName = FieldType.CODED_VALUE.name,
            formDefinitionId = formDefinitionId,
            displayGroupDataId = generalDisplayGroupData.getId()
        )

        // Not editable. It defaults to the current Cityworks employee's Sid as text, so
        // the user never enters it.
        val initiatedBy = CityworksConfig.createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "initiatedBySid",
            label = getText(R.string.cityworks_initiated_by),
            sortOrder = index++,
            hint = getText(R.string.cityworks_initiated_by),
            defaultValue = State.getInstance().currentCityworksEmployeeSid.toString(),
            tableName = "cw_employee_service_request_initiated_by",
            length = 100,
            isRequired = false,
            isEnabled = false,
            isVisible = false,
            fieldTypeName = FieldType.CODED_VALUE.name,
            formDefinitionId = formDefinitionId,
            displayGroupDataId = generalDisplayGroupData.getId()
        )

        // Gives no defaultValue and no tableName, so the date's starting value is whatever
        // createAttributeDefinition uses when these are omitted.
        val prjCompletedDate = CityworksConfig.createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "prjCompleteDate",
            label = "prjCompleteDate",
            sortOrder = index++,
            hint = getText(R.string.cityworks_projected_complete_date),
            length = 30,
            isRequired = false,
            isEnabled = true,
            isVisible = true,
            fieldTypeName = FieldType.FieldTypeDate.name,
            formDefinitionId = formDefinitionId,
            displayGroupDataId = generalDisplayGroupData.getId()

        )

        // defaultValue is the caller's defaultPriority exactly as passed, so a null there gives
        // this coded value a null default. Its codes are tied to the cw_ct_apriorit table.
        val priority = CityworksConfig.createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "priority",
            label = "priority",
            sortOrder = index++,
            hint = getText(R.string.cityworks_priority),
            defaultValue = defaultPriority,
            tableName = "cw_ct_apriorit",
            length = 10,
            isRequired = false,
            isEnabled = true,
            isVisible = true,
            fieldTypeName = FieldType.CODED_VALUE.name,
            formDefinitionId = formDefinitionId,
            displayGroupDataId = generalDisplayGroupData.getId()
        )

        // The same localized text is used as both label and hint, so it is fetched once.
        val submitToString = getText(R.string.inspection_submit_to)
        // Defaults to the same employee Sid as initiatedBy, but unlike initiatedBy it is
        // editable.
        val submitToSid = CityworksConfig.createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "submitToSid",
            label = submitToString,
            sortOrder = index++,
            hint = submitToString,
            defaultValue = State.getInstance().currentCityworksEmployeeSid.toString(),
            tableName = "cw_employee_service_request_submit_to",
            length = 100,
            isRequired = false,
            isEnabled = true,
            isVisible = true,
            fieldTypeName = FieldType.CODED_VALUE.name,
            formDefinitionId = formDefinitionId,
            displayGroupDataId = generalDisplayGroupData.getId()
        )

        // The column name is kept in a variable, but the two child definitions below link to this
        // attribute through parentAttribute, not through this name.
        val commentsJson = "cw_comments_json"
        // A JSON-typed container. Its child fields are the two definitions that pass it as
        // parentAttribute: comments_comment and comment_status.
        val comment = CityworksConfig.createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = commentsJson,
            label = getText(R.string.cityworks_comments),
            sortOrder = index++,
            hint = getText(R.string.cityworks_comments),
            isRequired = false,
            isEnabled = true,
            isVisible = true,
            fieldTypeName = FieldType.FieldTypeJson.toString(),
            formDefinitionId = formDefinitionId,
            displayGroupDataId = generalDisplayGroupData.getId()
        )

        /* Comment button will be used */
        val config = AttributeDefinition.Config()
        // On the comment list, only the add button is turned on; delete, edit and the detail
        // screen are all turned off in this config.
        config.isAddButtonVisible = true
        config.isDeleteButtonVisible = false
        config.isEditButtonVisible = false
        config.isCanViewDetailScreen = false
        // Each entry is summarized by its comments_comment value, which is the child field defined
        // next. This string must match that child's columnName.
        config.summaryDisplayFields = listOf("comments_comment")
        comment.setConfig(config)
        /* Comment button [END] */

        val comment_Comment = CityworksConfig.createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "comments_comment",
            label = getText(R.string.cityworks_comments),
            sortOrder = index++,
            hint = getText(R.string.cityworks_comments),
            length = Int.MAX_VALUE,
            isRequired = false,
            isEnabled = true,
            isVisible = true,
            fieldTypeName = FieldType.FieldTypeString.name,
            isMultiValue = true,
            isCalculated = false,
            formDefinitionId = formDefinitionId,
            parentAttribute = comment
        )

        // Required, with a default of CommentsStatus.ADDED as text, so every new comment entry
        // carries a status without user input. The comments_comment field before it uses length
        // Int.MAX_VALUE, so the definition places no cap on its text, and it is multi-valued.
        val commentStatus = CityworksConfig.createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "comment_status",
            label = "comment_status",
            sortOrder = index++,
            hint = "comment_status",
            defaultValue = CommentsStatus.ADDED.toString(),
            length = 30,
            isRequired = true,
            isEnabled = true,
            isVisible = true,
            fieldTypeName = FieldType.FieldTypeString.name,
            isMultiValue = false,
            formDefinitionId = formDefinitionId,
            parentAttribute = comment
        )

        // A coded value tied to cw_ct_srreso. Unlike status and priority, it passes no length, so
        // its length comes from createAttributeDefinition's default.
        val resolution = CityworksConfig.createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "resolution",
            label = getText(R.string.cityworks_resolution),
            sortOrder = index++,
            hint = getText(R.string.cityworks_resolution),
            tableName = "cw_ct_srreso",
            isRequired = false,
            isEnabled = true,
            isVisible = true,
            fieldTypeName = FieldType.CODED_VALUE.name,
            formDefinitionId = formDefinitionId,
            displayGroupDataId = generalDisplayGroupData.getId()
        )

        val serviceRequestName = getText(R.string.cityworks_service_request_name)
        // Takes index without ++, so its sortOrder is 10, one past resolution's 9. It passes no
        // isRequired, isEnabled or isVisible, so those also come from createAttributeDefinition's
        // defaults.
        val cwransactionId = CityworksConfig.createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "requestId",
            label = serviceRequestName,
            sortOrder = index,
            hint = serviceRequestName,
            fieldTypeName = FieldType.FieldTypeInteger.toString(),
            isMultiValue = false,
            formDefinitionId = formDefinitionId,
            displayGroupDataId = generalDisplayGroupData.getId()
        )

        // List position and sortOrder differ here: requestId (sortOrder 10) sits between
        // prjCompleteDate (3) and priority (4).
        return listOf(
            workOrderType,
            status,
            initiatedBy,
            prjCompletedDate,
            cwransactionId,
            priority,
            submitToSid,
            comment,
            comment_Comment,
            commentStatus,
            resolution
        )
    }

    /**
     * Builds five Location definitions with sortOrder 0 to 4, in the same order as the returned
     * list. Each one points at the Location group through displayGroupDataId.
     */
    private fun createLocationAttributes(formDefinitionId: Long, locationDisplayGroupData: AttributeDisplayGroupData): List<AttributeDefinition> {
        var index = 0
        // Address has length 250 and details has 500. facility_Id and level_Id pass no length.
        val address = CityworksConfig.createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "probAddress",
            label = getText(R.string.cityworks_address),
            sortOrder = index++,
            hint = getText(R.string.cityworks_address),
            length = 250,
            isRequired = false,
            isEnabled = true,
            isVisible = true,
            fieldTypeName = FieldType.FieldTypeString.toString(),
            formDefinitionId = formDefinitionId,
            displayGroupDataId = locationDisplayGroupData.getId()
        )

        val details = CityworksConfig.createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "details",
            label = getText(R.string.details),
            sortOrder = index++,
            hint = getText(R.string.details),
            length = 500,
            isRequired = false,
            isEnabled = true,
            isVisible = true,
            fieldTypeName = FieldType.FieldTypeString.toString(),
            formDefinitionId = formDefinitionId,
            displayGroupDataId = locationDisplayGroupData.getId()
        )

        val facilityId = CityworksConfig.createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "facility_Id",
            label = getText(R.string.cityworks_facility_id),
            sortOrder = index++,
            hint = getText(R.string.cityworks_facility_id),
            isRequired = false,
            isEnabled = true,
            isVisible = true,
            fieldTypeName = FieldType.FieldTypeString.toString(),
            formDefinitionId = formDefinitionId,
            displayGroupDataId = locationDisplayGroupData.getId()
        )

        val levelId = CityworksConfig.createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "level_Id",
            label = getText(R.string.cityworks_level_id),
            sortOrder = index++,
            hint = getText(R.string.cityworks_level_id),
            isRequired = false,
            isEnabled = true,
            isVisible = true,
            fieldTypeName = FieldType.FieldTypeString.toString(),
            formDefinitionId = formDefinitionId,
            displayGroupDataId = locationDisplayGroupData.getId()
        )

        // Geometry uses FieldTypeGeometry with length 10 and is single-valued.
        val geometry = CityworksConfig.createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "geometry",
            label = "geometry",
            sortOrder = index++,
            hint = getText(R.string.cityworks_geometry),
            length = 10,
            isRequired = false,
            isEnabled = true,
            isVisible = true,
            fieldTypeName = FieldType.FieldTypeGeometry.name,
            isMultiValue = false,
            formDefinitionId = formDefinitionId,
            displayGroupDataId = locationDisplayGroupData.getId()
        )

        return listOf(
            address,
            details,
            facilityId,
            levelId,
            geometry
        )
    }

    /**
     * Returns one photo list definition with a fixed sortOrder of 500 and length 0. Its label is
     * the literal FieldTypePhotos rather than a localized string.
     */
    private fun createAttachmentAttribute(formDefinitionId: Long, attachmentsDisplayGroupData: AttributeDisplayGroupData): List<AttributeDefinition> {
        return listOf(
            CityworksConfig.createAttributeDefinition(
                id = Sequence.getNextVal(),
                columnName = "cwAttachments",
                label = "FieldTypePhotos",
                sortOrder = 500,
                type = "list",
                length = 0,
                isRequired = false,
                isEnabled = true,
                isVisible = true,
                fieldTypeName = FieldType.FieldTypePhotos.name,
                formDefinitionId = formDefinitionId,
                displayGroupDataId = attachmentsDisplayGroupData.getId()
            )
        )
    }

    /**
     * Fills the Costs group: first the definitions returned by getELAttributeDefinitions for this
     * group, then child definitions for each one whose column is cw_labor_json.
     */
    private fun createCostAttributes(formDefinitionId: Long, costDisplayGroupData: AttributeDisplayGroupData): List<AttributeDefinition> {
        val elCostAttributeDefinitions =
            CostsJsonAttributeDefinitions.getELAttributeDefinitions(formDefinitionId, costDisplayGroupData.id, false)

        val elCostChildAttributeDefinitions = mutableListOf<AttributeDefinition>()

        // Only a definition whose columnName is cw_labor_json gets children; any other column
        // passes through without them. If several definitions share that column, each gets its own
        // set of labor children.
        elCostAttributeDefinitions.forEach {
            when (it.columnName) {
                "cw_labor_json" -> {
                    // The labor definition itself is passed in, along with the source
                    // CITYWORKS_SERVICEREQUEST, so the children are built for it.
                    val laborCostAttributeDefinitions =
                        LaborCostAttributeDefinitions.getAttributeDefinitions(formDefinitionId, it, BaseDomainItem.CityworksDomainItemSource.CITYWORKS_SERVICEREQUEST)
                    elCostChildAttributeDefinitions.addAll(laborCostAttributeDefinitions)
                }
            }
        }

        // Parents come first and children after. With one cw_labor_json parent, the result is
        // every EL definition followed by that parent's labor children; with none, it is the EL
        // list alone.
        return elCostAttributeDefinitions + elCostChildAttributeDefinitions
    }
}
