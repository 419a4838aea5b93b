/*
 * Builds the fixed set of display groups and field definitions that make up the Cityworks
 * inspection form for one form definition id. The public entry point creates each group with an id
 * from Sequence, asks a private builder for that group's attributes, and stores the pair in an
 * insertion-ordered map. The last builder writes its three groups straight into that same map.
 * Every group and attribute built here draws its id from Sequence.getNextVal(), so the ids follow
 * the exact order of the calls. Each attribute points back to its group through displayGroupId, or
 * to a JSON parent through parentAttribute, and the cost children come from the shared cost
 * definition helpers.
 */
package com.welvavex.unity.cityworks.inspections

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.costs.attributedefinitions.CostsJsonAttributeDefinitions
import com.welvavex.unity.cityworks.costs.attributedefinitions.EquipmentCostAttributeDefinitions
import com.welvavex.unity.cityworks.costs.attributedefinitions.LaborCostAttributeDefinitions
import com.welvavex.unity.cityworks.workorders.CommentsStatus
import com.welvavex.unity.db.config.AttributeDisplayGroupData
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText

/**
 * Holds no state of its own. Every call builds fresh definition objects and consumes new Sequence
 * values, so building one form twice gives two full sets with different ids.
 */
object InspectionAttributeDefinitions {

    /**
     * Sort positions handed to AttributeDisplayGroupData as each group's order. General and
     * Location take 0 and 1, and the rest start at 101. For example, Costs (104) sorts after
     * Signatures (103) and before RelatedInspections (105). Keep the values distinct, or two
     * groups would tie.
     */
    enum class InspectionDisplayGroupSortOrder(val position: Int) {
        General(0),
        Location(1),
        AssociatedAsset(101),
        Attachments(102),
        Signatures(103),
        Costs(104),
        RelatedInspections(105),
        RelatedWorkOrders(106),
        RelatedServiceRequest(107),
        RelatedPllTask(108),
        UniversalCustomField(109),
    }

    /**
     * Returns nine groups: General, Location, the asset group, Attachments, Signatures and Costs
     * built here, then the three related-activity groups added by createRelatedActivityAttributes.
     * defaultPriority is only passed through to the priority field's default and may be null. Each
     * group's id is taken before the ids of the attributes built for it, so ids rise group by
     * group.
     */
    fun createDisplayGroupsAndAttributes(formDefinitionId: Long, defaultPriority: String?): Map<AttributeDisplayGroupData, List<AttributeDefinition>> {
        LogUtils.i("Constructing the AttributeDefinitions for Cityworks Inspection form")

        // mutableMapOf returns a LinkedHashMap, so iteration follows insertion order. Here that
        // order matches the ascending positions 0, 1, 101 to 107 of the groups.
        val attributeDisplayGroups = mutableMapOf<AttributeDisplayGroupData, List<AttributeDefinition>>()

        // The group must be created before its attributes, because each general attribute copies
        // generalAttributeDisplayGroup.id into its displayGroupId.
        val generalAttributeDisplayGroup = AttributeDisplayGroupData(Sequence.getNextVal(), getText(R.string.tab_title_general), InspectionDisplayGroupSortOrder.General.position, formDefinitionId)

        val generalAttributes = createGeneralAttributes(formDefinitionId, generalAttributeDisplayGroup, defaultPriority)

        // The list holds 21 definitions, including the two comment children that carry no
        // displayGroupId of their own.
        attributeDisplayGroups[generalAttributeDisplayGroup] = generalAttributes

        // Location group at position 1. Its four fields are built by createLocationAttributes in
        // the same way, using this group's id.
        val locationAttributeDisplayGroup = AttributeDisplayGroupData(Sequence.getNextVal(), getText(R.string.location), InspectionDisplayGroupSortOrder.Location.position, formDefinitionId)

        val locationAttributes = createLocationAttributes(formDefinitionId, locationAttributeDisplayGroup)

        attributeDisplayGroups[locationAttributeDisplayGroup] = locationAttributes

        // The asset group's title comes from the tab_title_child_work_orders string. The same text
        // labels its single assetToInspect field.
        val associatedAssetAttributeDisplayGroup = AttributeDisplayGroupData(Sequence.getNextVal(), getText(R.string.tab_title_child_work_orders), InspectionDisplayGroupSortOrder.AssociatedAsset.position, formDefinitionId)

        attributeDisplayGroups[associatedAssetAttributeDisplayGroup] = createAssociatedAssetAttributes(formDefinitionId, associatedAssetAttributeDisplayGroup)

        // Attachments group at position 102, holding the single photo list field.
        val attachmentsAttributeDisplayGroup = AttributeDisplayGroupData(Sequence.getNextVal(), getText(R.string.attachments_tab), InspectionDisplayGroupSortOrder.Attachments.position, formDefinitionId)

        attributeDisplayGroups[attachmentsAttributeDisplayGroup] = createAttachmentAttribute(formDefinitionId, attachmentsAttributeDisplayGroup)

        // Signatures group at position 103, holding one signature field.
        val signatureAttributeDisplayGroup = AttributeDisplayGroupData(Sequence.getNextVal(), getText(R.string.signature_fields_title), InspectionDisplayGroupSortOrder.Signatures.position, formDefinitionId)

        attributeDisplayGroups[signatureAttributeDisplayGroup] = createSignatureAttribute(formDefinitionId, signatureAttributeDisplayGroup)

        // Costs group at position 104. Its id is passed on to CostsJsonAttributeDefinitions
        // together with the form id.
        val costAttributeDisplayGroup = AttributeDisplayGroupData(Sequence.getNextVal(), getText(R.string.costs), InspectionDisplayGroupSortOrder.Costs.position, formDefinitionId)

        val costAttributes = createCostAttributes(formDefinitionId, costAttributeDisplayGroup)
        attributeDisplayGroups[costAttributeDisplayGroup] = costAttributes

        // This must run after the cost group is stored. It writes three more groups into the same
        // map, and calling it earlier would put them ahead of the others in iteration order and
        // give them lower ids.
        createRelatedActivityAttributes(attributeDisplayGroups, formDefinitionId)

        return attributeDisplayGroups
    }


    /**
     * Builds the 21 general fields in display order. A shared counter gives each one its
     * sortOrder. Three of them, the comments JSON field and its two children, form a nested set
     * through parentAttribute.
     */
    private fun createGeneralAttributes(formDefinitionId: Long, generalGroup: AttributeDisplayGroupData, defaultPriority: String?): List<AttributeDefinition> {
        // The counter is post-incremented once per field, so the first field gets 0 and the last
        // one, resolution, gets 20. The two comment children also consume values (11 and 12) even
        // though they have no displayGroupId, so submitToEmployeeSid lands on 13.
        var sortOrder = 0

        // An integer-typed field that still names a coded source, "work_order_type". It is marked
        // not required.
        val inspectionTypeAttributeDefinition =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "workOrderType",
                        columnName ="workOrderType",
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.inspection_type),
                        source = "work_order_type",
                        maxLength = 10,
                        fieldType = FieldType.FieldTypeInteger.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isRequired = false
                )


        // Defaults to the code of the inspection start status. Because of the ?. call, when no
        // start status is found the default is simply null rather than an exception.
        val statusAttributeDefinition =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "status",
                        columnName ="status",
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.cityworks_status),
                        defaultValue = InspectionsDomainItemUtil.getInspectionStartStatus()?.code,
                        source = "city_works_inspection_status",
                        maxLength = 10,
                        fieldType = FieldType.CODED_VALUE.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true
                )

        // Optional geometry field, placed third in the general group with sortOrder 2.
        val geometryAttributeDefinition =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "geometry",
                        columnName ="geometry",
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.cityworks_geometry),
                        maxLength = 10,
                        fieldType = FieldType.FieldTypeGeometry.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true,
                        isRequired = false
                )

        // Free-text description, capped at 255 characters and optional.
        val descriptionAttributeDefinition =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "description",
                        columnName ="description",
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.inspection_description),
                        maxLength = 255,
                        fieldType = FieldType.FieldTypeString.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isRequired = false
                )

        // The columnName here comes from a string resource rather than a fixed key, the same text
        // as simpleName. This field is built read-only.
        val lineItems =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "inspectionTemplate",
                        columnName = getText(R.string.inspection_template),
                        simpleName = getText(R.string.inspection_template),
                        sortOrder = sortOrder++,
                        source = "city_works_inspection_template",
                        maxLength = 55,
                        fieldType = FieldType.FieldTypeInteger.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isVisible = false
                )

        // This field is not editable, so from this form its value is the current
        // employee's sid given as the default. It uses the same coded-value source as
        // submitToEmployeeSid.
        val initiatedByAttributeDefinition =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "initiatedBySid",
                        columnName = getText(R.string.cityworks_initiated_by),
                        simpleName = getText(R.string.cityworks_initiated_by),
                        sortOrder = sortOrder++,
                        defaultValue = State.getInstance().currentCityworksEmployeeSid.toString(),
                        source = "cw_employee_inspection_submit_to",
                        maxLength = 100,
                        fieldType = FieldType.CODED_VALUE.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isExcluded = false,
                        isVisible = false,
                        isEditable = false
                )


        // The default is the literal text "now" rather than a date value. Anything reading this
        // default receives that token, not a timestamp.
        val startDateAttributeDefinition =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "prjStartDate",
                        columnName ="prjStartDate",
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.cityworks_projected_start_date),
                        defaultValue = "now",
                        maxLength = 30,
                        fieldType = FieldType.FieldTypeDate.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true
                )

        // The config JSON names prjStartDate, which is the columnName of the start-date field
        // above, tying the finish date to it. Renaming either column without the other leaves this
        // config pointing at a column that no longer exists.
        val finishDateAttributeDefinition =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "prjFinishDate",
                        columnName ="prjFinishDate",
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.cityworks_projected_finish_date),
                        maxLength = 30,
                        fieldType = FieldType.FieldTypeDate.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true,
                        config = """{"startDateColumnName": "prjStartDate"}"""
                )

        // Actual finish date. It has no default and no config link to the start date, unlike
        // prjFinishDate.
        val actFinishDateAttributeDefinition =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "actFinishDate",
                        columnName ="actFinishDate",
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.cityworks_actual_finish_date),
                        maxLength = 30,
                        fieldType = FieldType.FieldTypeDate.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true
                )

        // defaultValue is the caller's defaultPriority exactly as given. With null, the field
        // simply has no default. The choices come from the "city_works_inspection_priority"
        // source.
        val priorityAttributeDefinition =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "priority",
                        columnName ="priority",
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.cityworks_priority),
                        defaultValue = defaultPriority,
                        source = "city_works_inspection_priority",
                        maxLength = 10,
                        fieldType = FieldType.CODED_VALUE.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true
                )

        // Parent of the comment entries. This JSON field sits in the general group, while its
        // children comments_comment and comment_status point back to it through parentAttribute
        // instead of carrying a displayGroupId.
        val commentsAttributeDefinition1 =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "cw_comments_json",
                        columnName =getText(R.string.cityworks_comments),
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.cityworks_comments),
                        fieldType = FieldType.FieldTypeJson.toString(),
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true
                )

        // The config is set after creation. New comments can be added, but the edit, delete and
        // detail-screen options are switched off. Each entry's summary shows the comments_comment
        // field, so that string must keep matching the child's name below.
        commentsAttributeDefinition1.setConfig(AttributeDefinition.Config().apply {
            isAddButtonVisible = true
            isDeleteButtonVisible = false
            isEditButtonVisible = false
            isCanViewDetailScreen = false
            summaryDisplayFields = listOf("comments_comment")
        })


        // Integer.MAX_VALUE as maxLength leaves the comment text without a practical length cap.
        // It is the field shown in each comment entry.
        val commentsAttributeDefinition2 =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name ="comments_comment",
                        columnName =getText(R.string.cityworks_comments),
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.cityworks_comments),
                        maxLength = Integer.MAX_VALUE,
                        fieldType = FieldType.FieldTypeString.name,
                        formDefinitionId = formDefinitionId,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true,
                        isRequired = true,
                        isSearchable = false,
                        parentAttribute = commentsAttributeDefinition1
                )

        // Each new comment entry starts with status ADDED. The field is mandatory and editable but
        // not shown. Its simpleName is the raw key, not a string resource.
        val commentStatus =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "comment_status",
                        columnName ="comment_status",
                        sortOrder = sortOrder++,
                        simpleName = "comment_status",
                        defaultValue = CommentsStatus.ADDED.toString(),
                        maxLength = 30,
                        isVisible = true,
                        isEditable = true,
                        isExcluded = true,
                        isRequired = false,
                        fieldType = FieldType.FieldTypeString.name,
                        formDefinitionId = formDefinitionId,
                        parentAttribute = commentsAttributeDefinition1
                )

        // It defaults to the same employee sid as initiatedBySid and uses the same source, but
        // unlike that field it is editable.
        val inspectionSubmitToAttributeDefinitionForInspections =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "submitToEmployeeSid",
                        columnName = getText(R.string.inspection_submit_to),
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.inspection_submit_to),
                        defaultValue = State.getInstance().currentCityworksEmployeeSid.toString(),
                        source = "cw_employee_inspection_submit_to",
                        maxLength = 100,
                        fieldType = FieldType.CODED_VALUE.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isExcluded = false,
                        isEditable = true,
                        isVisible = true
                )

        // Labelled and column-named with the inspection_name string but bound to the inspectionId
        // name, with an integer type. It is not required.
        val nameInspection =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "inspectionId",
                        columnName =getText(R.string.inspection_name),
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.inspection_name),
                        fieldType = FieldType.FieldTypeInteger.toString(),
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isRequired = false
                )

        // No fieldType or maxLength is passed here, so this field takes
        // createAttributeDefinition's default values for both. The same holds for repairsMade and
        // foremanRecomnd below.
        val inspectedBy =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "inspectedBy",
                        columnName =getText(R.string.inspection_inspected_by),
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.inspection_inspected_by),
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isExcluded = false
                )

        // Date-typed inspection date with no default, unlike prjStartDate. It passes no maxLength.
        val inspectionDate =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "inspDate",
                        columnName =getText(R.string.inspection_date),
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.inspection_date),
                        fieldType = FieldType.FieldTypeDate.toString(),
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isExcluded = false
                )

        // The string type is given explicitly here. The field is visible and editable.
        val observations =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "observationSum",
                        columnName =getText(R.string.inspection_observations),
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.inspection_observations),
                        fieldType = FieldType.FieldTypeString.toString(),
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true
                )

        // Has the same settings as the recommendations field below, and neither passes a
        // fieldType.
        val repairs =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "repairsMade",
                        columnName =getText(R.string.inspection_repairs),
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.inspection_repairs),
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true
                )

        // Bound to the name foremanRecomnd and labelled with the inspection_recommendations
        // string. The field is visible and editable.
        val recommendations =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "foremanRecomnd",
                        columnName =getText(R.string.inspection_recommendations),
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.inspection_recommendations),
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true
                )

        // Coded-value field whose choices come from the "cw_ct_inspreso" source. It has no
        // default, unlike status and priority.
        val resolutionCode =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "resolution",
                        columnName =getText(R.string.cityworks_resolution),
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.cityworks_resolution),
                        source = "cw_ct_inspreso",
                        fieldType = FieldType.CODED_VALUE.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = generalGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true
                )


        // The list order mirrors the sortOrder values 0 to 20. The two comment children sit right
        // after their JSON parent.
        return listOf(inspectionTypeAttributeDefinition,
                statusAttributeDefinition,
                geometryAttributeDefinition,
                descriptionAttributeDefinition,
                lineItems,
                initiatedByAttributeDefinition,
                startDateAttributeDefinition,
                finishDateAttributeDefinition,
                actFinishDateAttributeDefinition,
                priorityAttributeDefinition,
                commentsAttributeDefinition1,
                commentsAttributeDefinition2,
                commentStatus,
                inspectionSubmitToAttributeDefinitionForInspections,
                nameInspection,
                inspectedBy,
                inspectionDate,
                observations,
                repairs,
                recommendations,
                resolutionCode
        )
    }

    /**
     * Builds four location fields with sortOrder 0 to 3. All four carry the location group's id.
     */
    private fun createLocationAttributes(formDefinitionId: Long, locationGroup: AttributeDisplayGroupData): List<AttributeDefinition> {
        var sortOrder = 0

        // Address text capped at 130 characters. It is bound to the name "location" but labelled
        // with the cityworks_address string.
        val addressAttributeDefinition =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "location",
                        columnName =getText(R.string.cityworks_address),
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.cityworks_address),
                        maxLength = 130,
                        fieldType = FieldType.FieldTypeString.toString(),
                        formDefinitionId = formDefinitionId,
                        displayGroupId = locationGroup.id,
                        isExcluded = false,
                        isEditable = true,
                        isVisible = true
                )

        // facility_Id and level_Id share the same shape: string type, no maxLength, visible and
        // editable.
        val facilityIdAttributeDefinition =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name ="facility_Id",
                        columnName =getText(R.string.cityworks_facility_id),
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.cityworks_facility_id),
                        fieldType = FieldType.FieldTypeString.toString(),
                        formDefinitionId = formDefinitionId,
                        displayGroupId = locationGroup.id,
                        isExcluded = false,
                        isEditable = true,
                        isVisible = true
                )

        val levelIdAttributeDefinition =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name = "level_Id",
                        columnName =getText(R.string.cityworks_level_id),
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.cityworks_level_id),
                        fieldType = FieldType.FieldTypeString.toString(),
                        formDefinitionId = formDefinitionId,
                        displayGroupId = locationGroup.id,
                        isExcluded = false,
                        isEditable = true,
                        isVisible = true
                )

        // Position metadata field. uiDisplayFormat is a pipe-separated list of entries, each with
        // three semicolon-separated parts: a key, a label and a one-letter flag, for example
        // "x;Longitude;b". Keep that layout when adding or reordering entries.
        val metadataAttribDefinition =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name ="metadata",
                        columnName ="metadata",
                        sortOrder = sortOrder++,
                        simpleName = getText(R.string.inspection_location),
                        uiDisplayFormat = "x;Longitude;b|y;Latitude;b|horizontalAccuracy;H. Acc.;b|verticalAccuracy;V. Acc.;b|fixType;Fix Type;d|source;Source;d|pdop;PDOP;d|hdop;HDOP;d|geoidHeight;Geoid H.;d|geoidModel;Geoid Model;d|hamsl;H. MSL;b|hae;H. Ellips.;d|satellites;Satellites;d|dateTime;Date;d",
                        fieldType = FieldType.FieldTypePositionMetaData.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = locationGroup.id,
                        isVisible = true,
                        isEditable = true)

        // Returned in sortOrder order: address 0, facility 1, level 2, metadata 3.
        return listOf(addressAttributeDefinition,
                facilityIdAttributeDefinition,
                levelIdAttributeDefinition,
                metadataAttribDefinition)
    }

    /**
     * One domain-items list field capped at 255. Its sortOrder is fixed at 1, since it is the only
     * field in its group.
     */
    private fun createAssociatedAssetAttributes(formDefinitionId: Long, associatedAssetGroup: AttributeDisplayGroupData): List<AttributeDefinition> {
        val assetToInspect =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name ="assetToInspect",
                        columnName =getText(R.string.tab_title_child_work_orders),
                        sortOrder = 1,
                        simpleName = getText(R.string.tab_title_child_work_orders),
                        uiDisplayFormat = "list",
                        maxLength = 255,
                        fieldType = FieldType.FieldTypeDomainItems.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = associatedAssetGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true)


        // A one-element list, so the asset group always holds exactly this field.
        return listOf(assetToInspect)

    }

    /**
     * Single photo list field with sortOrder 500 and maxLength 0. No simpleName is passed, and its
     * columnName is the literal "FieldTypePhotos", the same text as the field type's name.
     */
    private fun createAttachmentAttribute(formDefinitionId: Long, attachmentGroup: AttributeDisplayGroupData): List<AttributeDefinition> {
        val attachmentAttribute =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name ="cwAttachments",
                        columnName ="FieldTypePhotos",
                        sortOrder = 500,
                        uiDisplayFormat = "list",
                        maxLength = 0,
                        fieldType = FieldType.FieldTypePhotos.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = attachmentGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true)

        return listOf(attachmentAttribute)
    }

    /**
     * Signature field labelled with the inspection_performed_by string. Like the photo field, it
     * uses sortOrder 500 and maxLength 0.
     */
    private fun createSignatureAttribute(formDefinitionId: Long, signatureGroup: AttributeDisplayGroupData): List<AttributeDefinition> {
        val signatureAttribute =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name ="cwSignature",
                        columnName =getText(R.string.inspection_performed_by),
                        sortOrder = 500,
                        simpleName = getText(R.string.inspection_performed_by),
                        maxLength = 0,
                        fieldType = FieldType.FieldTypeSignature.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = signatureGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true)

        return listOf(signatureAttribute)
    }

    /**
     * Fetches the cost parent attributes, then builds each parent's child attributes tagged with
     * the CITYWORKS_INSPECTION source. It returns the parents followed by all of the children.
     */
    private fun createCostAttributes(formDefinitionId: Long, costGroup: AttributeDisplayGroupData): List<AttributeDefinition> {
        // The parents come from the shared JSON cost definitions for this form and the cost group
        // id.
        val costParentAttributes = CostsJsonAttributeDefinitions.getELAttributeDefinitions(formDefinitionId, costGroup.id)

        val costChildAttributes = mutableListOf<AttributeDefinition>()
        // Each parent is handed to its child builder, and children are appended in the order the
        // parents come back.
        costParentAttributes.forEach {
            // This is an exact, case-sensitive match on the column name. Any parent whose
            // columnName is not "cw_labor_json" falls into the equipment branch, so a third kind
            // of cost parent would also get equipment children.
            if (it.columnName == "cw_labor_json") {
                val laborCostAttributes =
                    LaborCostAttributeDefinitions.getAttributeDefinitions(formDefinitionId, it, BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION)

                costChildAttributes.addAll(laborCostAttributes)
            } else {
                val equipmentCostAttributes =
                    EquipmentCostAttributeDefinitions.getAttributeDefinitions(formDefinitionId, it, BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION)
                costChildAttributes.addAll(equipmentCostAttributes)
            }
        }
        // Concatenates into a new list. With parents [labor, equipment], the result is [labor,
        // equipment, labor children..., equipment children...].
        return costParentAttributes + costChildAttributes
    }

    /**
     * Adds the related inspections, related work orders and related service requests groups
     * straight into the caller's map. Each group holds one domain-items list field at sortOrder 1,
     * built after the group so it can copy the group's id.
     */
    private fun createRelatedActivityAttributes(attributeDisplayGroups: MutableMap<AttributeDisplayGroupData, List<AttributeDefinition>>, formDefinitionId: Long) {
        // The label is read once and reused for the group title, the column name and the simple
        // name.
        val relatedInspectionsGroupName = getText(R.string.related_inspections)
        // The group's position is 105, and its id is taken before the attribute's id.
        val relatedInspectionsGroup = AttributeDisplayGroupData(Sequence.getNextVal(), relatedInspectionsGroupName, InspectionDisplayGroupSortOrder.RelatedInspections.position, formDefinitionId)
        val relatedInspectionsAttribute =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name ="cw_inspections",
                        columnName =relatedInspectionsGroupName,
                        sortOrder = 1,
                        simpleName = relatedInspectionsGroupName,
                        uiDisplayFormat = "list",
                        maxLength = 255,
                        fieldType = FieldType.FieldTypeDomainItems.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = relatedInspectionsGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true)
        // The entry is keyed by the group object, and each group built here carries a fresh
        // Sequence id.
        attributeDisplayGroups[relatedInspectionsGroup] = listOf(relatedInspectionsAttribute)

        // Group at position 106. The group title and the field's two labels each read the
        // related_work_orders string separately.
        val relatedWorkOrdersGroup = AttributeDisplayGroupData(Sequence.getNextVal(), getText(R.string.related_work_orders),
                InspectionDisplayGroupSortOrder.RelatedWorkOrders.position, formDefinitionId)
        val relatedWorkOrdersAttribute =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name ="cw_workorders",
                        columnName =getText(R.string.related_work_orders),
                        sortOrder = 1,
                        simpleName = getText(R.string.related_work_orders),
                        uiDisplayFormat = "list",
                        maxLength = 255,
                        fieldType = FieldType.FieldTypeDomainItems.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = relatedWorkOrdersGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true)
        attributeDisplayGroups[relatedWorkOrdersGroup] = listOf(relatedWorkOrdersAttribute)

        // Group at position 107. It follows the same shape as the two groups above.
        val relatedServiceRequestGroup = AttributeDisplayGroupData(Sequence.getNextVal(), getText(R.string.related_service_requests),
                InspectionDisplayGroupSortOrder.RelatedServiceRequest.position, formDefinitionId)
        val relatedServiceRequestAttribute =
                CityworksConfig.createAttributeDefinition(
                        id = Sequence.getNextVal(),
                        name ="cw_servicerequests",
                        columnName =getText(R.string.related_service_requests),
                        sortOrder = 1,
                        simpleName = getText(R.string.related_service_requests),
                        uiDisplayFormat = "list",
                        maxLength = 255,
                        fieldType = FieldType.FieldTypeDomainItems.name,
                        formDefinitionId = formDefinitionId,
                        displayGroupId = relatedServiceRequestGroup.id,
                        isExcluded = false,
                        isVisible = true,
                        isEditable = true)
        // This is the last write, so the map returned by createDisplayGroupsAndAttributes ends
        // with this group.
        attributeDisplayGroups[relatedServiceRequestGroup] = listOf(relatedServiceRequestAttribute)
    }

}
