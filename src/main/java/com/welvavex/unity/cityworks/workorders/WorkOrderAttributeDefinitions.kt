/*
 * Builds the configuration of a work-order form: a set of display groups (tabs) and the attribute
 * definitions (fields) inside them, written in bulk to the config tables.
 * createAttributeAndDisplayGroups creates each group with a new Sequence id. It then hands the
 * group to a private helper, which creates attributes that copy that id and returns them. Both
 * results go into two lists, which are inserted groups first and attributes second. Cost and task
 * children come from other definition objects and hang off a parent JSON attribute instead of a
 * group. After the insert the workOrderDisplayGroups property is emptied, so its getter falls back
 * to querying the stored groups.
 */
package com.welvavex.unity.cityworks.workorders

import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CityworksConfig.createAttributeDefinition
import com.welvavex.unity.cityworks.costs.attributedefinitions.CostsJsonAttributeDefinitions
import com.welvavex.unity.cityworks.costs.attributedefinitions.EquipmentCostAttributeDefinitions
import com.welvavex.unity.cityworks.costs.attributedefinitions.LaborCostAttributeDefinitions
import com.welvavex.unity.cityworks.costs.attributedefinitions.MaterialCostAttributeDefinitions
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestAttributeDefinitions
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.AttributeDisplayGroupData
import com.welvavex.unity.db.config.sql.AttributeDisplayGroupTable
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText

/**
 * Apart from workOrderDisplayGroups this object keeps no state; the remaining functions only build
 * definitions and return them or append them to lists passed in.
 */
object WorkOrderAttributeDefinitions {

    // when nothing is cached, the groups stored for the classification form are returned
    var workOrderDisplayGroups: List<AttributeDisplayGroupData> = listOf()
        get() {
            // The fallback result is never written back into the field, so every read repeats the
            // query while the field is empty. The query always uses the classification form
            // definition id, whatever id createAttributeAndDisplayGroups last received.
            return field.ifEmpty {
                // Only the values of the returned map are kept, so the list's order is that map's
                // iteration order.
                ConfigData.queryAttributeDisplayGroupsByFormDefinition(
                    false,
                    WorkOrderConfigurations.workorderClassificationFormDefinitionId
                ).values.toList()
            }
        }

    /**
     * Every id is drawn fresh from Sequence on each call. Calling this twice therefore builds a
     * complete second set of groups and attributes with new ids rather than reusing the first
     * set's ids.
     */
    fun createAttributeAndDisplayGroups(formDefinitionId: Long) {

        // The two lists grow in step. Each group is created before its attributes because every
        // attribute copies its group's id into attributeDisplayGroupId.
        val displayGroups = mutableListOf<AttributeDisplayGroupData>()
        val allAttributes = mutableListOf<AttributeDefinition>()

        // General is the first enum entry, so this group gets sort order 0.
        val generalGroup = AttributeDisplayGroupData(
            id = Sequence.getNextVal(),
            name = getText(R.string.tab_title_general),
            sortOrder = WorkOrderDisplayGroupSortOrder.General.ordinal,
            formDefinitionId = formDefinitionId
        )
        // The returned list also holds two comment child attributes that carry no group id of
        // their own.
        val generalAttributes = createGeneralAttributes(generalGroup, formDefinitionId)
        displayGroups.add(generalGroup)
        allAttributes.addAll(generalAttributes)


        // This group takes the classification form definition id instead of the formDefinitionId
        // parameter. No attributes are created for it here, so it is stored as an empty titled
        // group with sort order 1.
        val customFieldGroup = AttributeDisplayGroupData(
            id = Sequence.getNextVal(),
            name = getText(R.string.cityworks_custom_fields),
            sortOrder = WorkOrderDisplayGroupSortOrder.CustomField.ordinal,
            formDefinitionId = WorkOrderConfigurations.workorderClassificationFormDefinitionId
        )
        displayGroups.add(customFieldGroup)

        // Location is the third enum entry, giving sort order 2.
        val locationGroup = AttributeDisplayGroupData(
            id = Sequence.getNextVal(),
            name = getText(R.string.location),
            sortOrder = WorkOrderDisplayGroupSortOrder.Location.ordinal,
            formDefinitionId = formDefinitionId
        )
        val locationAttributes = createLocationAttributes(locationGroup, formDefinitionId)
        displayGroups.add(locationGroup)
        allAttributes.addAll(locationAttributes)


        // Despite the AssociatedAssets name, the group is titled with the child-work-orders
        // string; its sort order is 3.
        val assetsDisplayGroup = AttributeDisplayGroupData(
            id = Sequence.getNextVal(),
            name = getText(R.string.tab_title_child_work_orders),
            sortOrder = WorkOrderDisplayGroupSortOrder.AssociatedAssets.ordinal,
            formDefinitionId = formDefinitionId
        )
        val assetAttributes = createAssetAttributes(assetsDisplayGroup, formDefinitionId)
        displayGroups.add(assetsDisplayGroup)
        allAttributes.addAll(assetAttributes)

        // Attachments has ordinal 4. Its single attribute uses a fixed sortOrder of 500 rather
        // than a counter.
        val attachmentGroup = AttributeDisplayGroupData(
            id = Sequence.getNextVal(),
            name = getText(R.string.attachments_tab),
            sortOrder = WorkOrderDisplayGroupSortOrder.Attachments.ordinal,
            formDefinitionId = formDefinitionId
        )
        val attachmentAttributes = createAttachmentAttributes(attachmentGroup, formDefinitionId)
        displayGroups.add(attachmentGroup)
        allAttributes.addAll(attachmentAttributes)

        // The cost parent attributes get this group's id. Their children are linked through the
        // parent attribute handed to the labor, equipment and material builders. Costs has ordinal
        // 5.
        val costGroup = AttributeDisplayGroupData(
            id = Sequence.getNextVal(),
            name = getText(R.string.costs),
            sortOrder = WorkOrderDisplayGroupSortOrder.Costs.ordinal,
            formDefinitionId = formDefinitionId
        )
        // The returned list puts all parents before all children.
        val costAttributes = createCostAttributes(costGroup, formDefinitionId)
        displayGroups.add(costGroup)
        allAttributes.addAll(costAttributes)

        // Tasks has ordinal 6; the task parent and its children follow the same parent/child
        // pattern as costs.
        val taskGroup = AttributeDisplayGroupData(
            id = Sequence.getNextVal(),
            name = getText(R.string.tasks),
            sortOrder = WorkOrderDisplayGroupSortOrder.Tasks.ordinal,
            formDefinitionId = formDefinitionId
        )
        // The list contains the task parent first, then the children built for it.
        val tasksAttributes = createTasksAttributes(taskGroup, formDefinitionId)
        displayGroups.add(taskGroup)
        allAttributes.addAll(tasksAttributes)

        // related inspections, work orders and service requests.
        createRelatedActivityAttributes(displayGroups, allAttributes, formDefinitionId)

        // The groups are written before the attributes that point at them by id, and both calls
        // pass the same false flag. After both inserts the cached property is cleared, so the next
        // read goes back to the getter's query instead of a list held from before the insert.
        AttributeDisplayGroupTable.TABLE.bulkInsert(false, displayGroups)
        AttributeDefinition.TABLE.bulkInsert(false, allAttributes)

        // reset display groups
        workOrderDisplayGroups = listOf()
    }

    /**
     * Returns 19 definitions. Seventeen of them point at the general group. The two comment
     * children, the comment text and comment_status, are tied only to the comments parent through
     * parentAttributeDefinition.
     */
    private fun createGeneralAttributes(
        generalGroup: AttributeDisplayGroupData,
        formDefinitionId: Long
    ): List<AttributeDefinition> {
        // Post-increment hands out the current value and then advances it. Traced through:
        // workOrderType gets 0, applyToEntity 1, status 2 and so on up to resolution at 17.
        // workOrderId reads the counter without incrementing and gets 18. The two comment children
        // consume 12 and 13 even though they sit under the comments parent.
        var defaultSortOrder = 0
        // The column is workOrderType and is stored as an integer, yet it also names the
        // work_order_type lookup table. Both label and description come from the labor_description
        // string.
        val description = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "workOrderType",
            label = getText(R.string.labor_description),
            sortOrder = defaultSortOrder++,
            description = getText(R.string.labor_description),
            lookupTableName = "work_order_type",
            fieldType = FieldType.FieldTypeInteger.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id
        )

        // This is the only general attribute that is hidden and has both read-only flags set to
        // false. Its label and description are literal text rather than resource strings.
        val entityType = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "applyToEntity",
            label = "applyToEntity",
            sortOrder = defaultSortOrder++,
            description = "Entity Type",
            length = 100,
            hidden = true,
            readOnlyForUpdate = false,
            readOnlyForCreate = false,
            fieldType = FieldType.FieldTypeString.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id
        )

        // Values are coded and drawn from city_works_workorder_status. The default is an empty
        // string here, while priority below passes null explicitly.
        val status = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "status",
            label = "status",
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_status),
            defaultValue = "",
            lookupTableName = "city_works_workorder_status",
            length = 50,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.CODED_VALUE.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id
        )

        // Coded values come from city_works_workorder_priority. Unlike status, no default string
        // is set.
        val priority = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "priority",
            label = "priority",
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_priority),
            defaultValue = null,
            lookupTableName = "city_works_workorder_priority",
            length = 50,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.CODED_VALUE.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id
        )

        // The default is computed once, at the moment the definitions are built, from the current
        // State instance. The stored default is therefore the Cityworks employee current at build
        // time, not at the time a work order is later filled in.
        val submitTo = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "submitToSid",
            label = getText(R.string.inspection_submit_to),
            sortOrder = defaultSortOrder++,
            description = getText(R.string.inspection_submit_to),
            defaultValue = State.getInstance().currentCityworksEmployeeSid.toString(),
            lookupTableName = "cw_employee_workorder_submit_to",
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.CODED_VALUE.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id
        )

        // Coded value from an employee lookup table; no default is given, unlike submitTo.
        val supervisor = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "supervisorSid",
            label = getText(R.string.supervisor),
            sortOrder = defaultSortOrder++,
            description = getText(R.string.supervisor),
            lookupTableName = "cw_employee_workorder_supervisor",
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.CODED_VALUE.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id
        )

        // The default is the literal string "now", not a timestamp computed here.
        val projectedStartDate = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "projStartDate",
            label = "projStartDate",
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_projected_start_date),
            defaultValue = "now",
            length = 30,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeDate.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id
        )

        // The JSON config names projStartDate as its start-date column, which pairs this finish
        // date with the projected start above. Renaming either column means updating this string
        // too.
        val projectedFnishDate = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "projFinishDate",
            label = "projFinishDate",
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_projected_finish_date),
            length = 30,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeDate.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id,
            config = """{"startDateColumnName": "projStartDate"}"""
        )

        // Start date of the actual pair; the actual finish date below refers back to this column
        // name.
        val actualStartDate = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "actualStartDate",
            label = "actualStartDate",
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_actual_start_date),
            length = 30,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeDate.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id
        )

        // Pairs with actualStartDate in the same way projFinishDate pairs with projStartDate.
        val actualFinishDate = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "actualFinishDate",
            label = "actualFinishDate",
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_actual_finish_date),
            length = 30,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeDate.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id,
            config = """{"startDateColumnName": "actualStartDate"}"""
        )

        // At 5000 this is the longest explicit length among the general attributes, apart from the
        // unbounded comment text.
        val instruction = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "instruction",
            label = getText(R.string.cityworks_instructions),
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_instructions),
            length = 5000,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeString.toString(),
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id
        )

        // The parent stores the list of comments as JSON. Its config is set afterwards through
        // apply, replacing whatever config createAttributeDefinition gave it, since none was
        // passed here.
        val commentsParentAttribute = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "cw_comments_json",
            label = getText(R.string.cityworks_comments),
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_comments),
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeJson.toString(),
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id
        ).apply {
            // The settings allow adding a comment but hide the edit, delete and detail-screen
            // actions, so existing entries can only be read in the summary.
            setConfig(AttributeDefinition.Config().apply {
                isAddButtonVisible = true
                isDeleteButtonVisible = false
                isEditButtonVisible = false
                isCanViewDetailScreen = false
                // This must equal the child's columnName comments_comment. The match is by string,
                // so renaming one side without the other leaves the summary field pointing at
                // nothing.
                summaryDisplayFields = listOf("comments_comment")
            })
        }

        // There is no attributeDisplayGroupId; the parent link alone places it. It is transient,
        // not editable by default, and its length of Int.MAX_VALUE sets no practical limit on
        // comment text.
        val commentChild = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "comments_comment",
            label = getText(R.string.cityworks_comments),
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_comments),
            length = Int.MAX_VALUE,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeString.name,
            transientAttribute = true,
            defaultEditable = false,
            formDefinitionId = formDefinitionId,
            parentAttributeDefinition = commentsParentAttribute
        )

        // A hidden, non-transient child that sits beside the comment text under the same parent.
        // Its default is the text form of CommentsStatus.ADDED.
        val commentStatus = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "comment_status",
            label = "comment_status",
            sortOrder = defaultSortOrder++,
            description = "comment_status",
            defaultValue = CommentsStatus.ADDED.toString(),
            length = 30,
            hidden = true,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeString.name,
            transientAttribute = false,
            formDefinitionId = formDefinitionId,
            parentAttributeDefinition = commentsParentAttribute
        )

        // Stored as a double with a length of 100 and no lookup.
        val unityAccomplishedAttribute = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "unitsAccomplished",
            label = getText(R.string.cityworks_units_accomplished),
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_units_accomplished),
            length = 100,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeDouble.name,
            transientAttribute = false,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id
        )

        // A coded value backed by the cityworks_units_accomplished_desc lookup, with a length of
        // 1000.
        val unityAccomplishedDescAttribute = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "unitsAccompDesc",
            label = getText(R.string.cityworks_units_accomplished_desc),
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_units_accomplished_desc),
            lookupTableName = "cityworks_units_accomplished_desc",
            length = 1000,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.CODED_VALUE.name,
            transientAttribute = false,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id
        )

        // This field uses a lookup table but is typed as a plain string rather than a coded value,
        // unlike status or resolution.
        val projectAttribute = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "projectSid",
            label = getText(R.string.cityworks_project),
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_project),
            lookupTableName = "cityworks_project",
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeString.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id
        )

        // A coded value drawn from the cw_ct_woreso lookup table.
        val resolutionAttribute = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "resolution",
            label = getText(R.string.cityworks_resolution),
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_resolution),
            lookupTableName = "cw_ct_woreso",
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.CODED_VALUE.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id
        )


        // A literal label, unlike most of the others, which come from string resources.
        val workOrderName = "WorkOrder Name"
        // The counter is used without ++, so this gets 18, one past resolution's 17.
        val workOrderNameAttribute = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "workOrderId",
            label = workOrderName,
            sortOrder = defaultSortOrder,
            description = workOrderName,
            fieldType = FieldType.FieldTypeInteger.toString(),
            transientAttribute = false,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = generalGroup.id
        )


        // List order differs from sortOrder. workOrderId sits before unitsAccomplished here even
        // though its sortOrder of 18 is the highest. The position each definition carries is set
        // by its sortOrder value, not by its place in this list.
        return listOf(
            description,
            entityType,
            status,
            priority,
            submitTo,
            supervisor,
            projectedStartDate,
            projectedFnishDate,
            actualStartDate,
            actualFinishDate,
            instruction,
            commentsParentAttribute,
            commentChild,
            commentStatus,
            workOrderNameAttribute,
            unityAccomplishedAttribute,
            unityAccomplishedDescAttribute,
            projectAttribute,
            resolutionAttribute,
        )
    }

    /**
     * Returns five location attributes, all in the location group, with sortOrder 0 to 4 in the
     * order written.
     */
    private fun createLocationAttributes(
        locationGroup: AttributeDisplayGroupData,
        formDefinitionId: Long
    ): List<AttributeDefinition> {
        var defaultSortOrder = 0

        // The free-text address is capped at 130.
        val woAddress = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "woAddress",
            label = getText(R.string.cityworks_address),
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_address),
            length = 130,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeString.toString(),
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = locationGroup.id
        )


        val facilityId = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "facilityId",
            label = getText(R.string.cityworks_facility_id),
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_facility_id),
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeString.toString(),
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = locationGroup.id
        )

        val levelId = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "levelId",
            label = getText(R.string.cityworks_level_id),
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_level_id),
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeString.toString(),
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = locationGroup.id
        )

        // Stored as geometry with a length of 10; the label is the literal column name, while the
        // description is a resource string.
        val geometryAttribute = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "geometry",
            label = "geometry",
            sortOrder = defaultSortOrder++,
            description = getText(R.string.cityworks_geometry),
            length = 10,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeGeometry.name,
            transientAttribute = false,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = locationGroup.id
        )

        // The same string titles the location group, so this field and its tab share a name.
        val workOrderLocation = getText(R.string.location)
        // The featureCodeId packs a list of sub-fields. Entries are separated by "|", and each
        // entry has three ";"-separated parts: a key, a display label and a one-letter flag.
        val metadataAttribute = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "metadata",
            label = workOrderLocation,
            sortOrder = defaultSortOrder++,
            description = workOrderLocation,
            featureCodeId = "x;Longitude;b|y;Latitude;b|horizontalAccuracy;H. Acc.;b|verticalAccuracy;V. Acc.;b|fixType;Fix Type;d|source;Source;d|pdop;PDOP;d|hdop;HDOP;d|geoidHeight;Geoid H.;d|geoidModel;Geoid Model;d|hamsl;H. MSL;b|hae;H. Ellips.;d|satellites;Satellites;d|dateTime;Date;d",
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypePositionMetaData.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = locationGroup.id
        )

        return listOf(
            woAddress,
            facilityId,
            levelId,
            geometryAttribute,
            metadataAttribute,
        )
    }

    /**
     * Returns a Collection holding one domain-items attribute with a fixed sortOrder of 1, since
     * it is alone in its group.
     */
    private fun createAssetAttributes(
        assetsDisplayGroup: AttributeDisplayGroupData,
        formDefinitionId: Long
    ): Collection<AttributeDefinition> {
        // The column is assetToInspect, while the label reuses the child-work-orders string that
        // also titles the group.
        val assetInspect = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "assetToInspect",
            label = getText(R.string.tab_title_child_work_orders),
            sortOrder = 1,
            description = getText(R.string.tab_title_child_work_orders),
            featureCodeId = "list",
            length = 255,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeDomainItems.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = assetsDisplayGroup.id
        )

        return listOf(
            assetInspect
        )
    }

    /**
     * Builds one photo attribute. Its label is the enum constant's name, no description is passed,
     * the length is 0 and the sortOrder is fixed at 500.
     */
    private fun createAttachmentAttributes(
        attachmentGroup: AttributeDisplayGroupData,
        formDefinitionId: Long
    ): List<AttributeDefinition> {
        val attachmentAttribute = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "cwAttachments",
            label = FieldType.FieldTypePhotos.name,
            sortOrder = 500,
            featureCodeId = "list",
            length = 0,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypePhotos.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = attachmentGroup.id
        )

        return listOf(
            attachmentAttribute
        )
    }

    /**
     * Builds the cost parents first, then asks a builder for each parent's children, and returns
     * parents followed by children.
     */
    private fun createCostAttributes(
        costGroup: AttributeDisplayGroupData,
        formDefinitionId: Long
    ): List<AttributeDefinition> {
        val costAttributes = mutableListOf<AttributeDefinition>()
        val costParentAttributes = mutableListOf<AttributeDefinition>()
        // The first parents come from getELAttributeDefinitions and carry whatever sort orders
        // that builder assigns.
        costParentAttributes += CostsJsonAttributeDefinitions.getELAttributeDefinitions(
            formDefinitionId = formDefinitionId,
            displayGroupId = costGroup.id,
        )
        // Passing the current list size puts the material parent right after the earlier ones. If
        // two parents were returned above, the material parent gets sortOrder 2.
        costParentAttributes += CostsJsonAttributeDefinitions.getMaterialAttributeDefinition(
            formDefinitionId = formDefinitionId,
            displayGroupId = costGroup.id,
            sortOrder = costParentAttributes.size
        )

        // Dispatch is by column name. cw_labor_json goes to the labor builder and
        // cw_equipment_json to the equipment builder. Every other column name, including any
        // unexpected one, goes to the material builder. The ignored index makes this behave like
        // forEach.
        costParentAttributes.forEachIndexed { _, parentAttributeDefinition ->
            when (parentAttributeDefinition.columnName) {
                "cw_labor_json" -> {
                    costAttributes += LaborCostAttributeDefinitions.getAttributeDefinitions(
                        formDefinitionId = formDefinitionId,
                        parentAttribute = parentAttributeDefinition,
                        typeSource = BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER
                    )
                }

                "cw_equipment_json" -> {
                    costAttributes += EquipmentCostAttributeDefinitions.getAttributeDefinitions(
                        formDefinitionId = formDefinitionId,
                        parentAttribute = parentAttributeDefinition,
                        typeSource = BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER
                    )
                }

                else -> {
                    // The material builder's parameter is named formDefinition, while the other
                    // two use formDefinitionId.
                    costAttributes += MaterialCostAttributeDefinitions.getAttributeDefinitions(
                        formDefinition = formDefinitionId,
                        parentAttribute = parentAttributeDefinition,
                        typeSource = BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER
                    )
                }
            }
        }

        // Parents come first, followed by every child in parent order.
        return costParentAttributes + costAttributes
    }

    /**
     * Mirrors createCostAttributes with a single task parent and its children.
     */
    private fun createTasksAttributes(
        taskGroup: AttributeDisplayGroupData,
        formDefinitionId: Long
    ): List<AttributeDefinition> {
        val taskAttributes = mutableListOf<AttributeDefinition>()
        val taskParentAttributes = mutableListOf<AttributeDefinition>()
        // The list is still empty here, so sortOrder is 0.
        taskParentAttributes += TasksAttributeDefinitions.getTaskParentAttributeDefinition(
            formDefinitionId = formDefinitionId,
            displayGroupId = taskGroup.id,
            sortOrder = taskParentAttributes.size
        )

        // Only one parent is added above, so the body runs once. Adding more parents would give
        // each its own children.
        taskParentAttributes.forEachIndexed { _, parentAttributeDefinition ->
            taskAttributes += TasksAttributeDefinitions.getAttributeDefinitions(
                formDefinition = formDefinitionId,
                parentAttribute = parentAttributeDefinition
            )
        }
        // Returns the parent first, then its children.
        return taskParentAttributes + taskAttributes
    }


    /**
     * Each group's sortOrder is its entry's ordinal, from General as 0 through
     * UniversalCustomField as 10. Inserting or reordering entries changes the sort orders written
     * for every later group.
     */
    enum class WorkOrderDisplayGroupSortOrder {
        General, CustomField, Location, AssociatedAssets, Attachments, Costs, Tasks, RelatedInspections, RelatedWorkOrders, RelatedServiceRequest, UniversalCustomField,

    }

    /**
     * Appends three groups, each with one domain-items attribute, to the caller's lists. They
     * therefore follow the tasks group in displayGroups and are inserted together with it.
     */
    private fun createRelatedActivityAttributes(
        displayGroups: MutableList<AttributeDisplayGroupData>,
        allAttributes: MutableList<AttributeDefinition>,
        formDefinitionId: Long
    ) {

        // The text is read once and reused as the group name, label and description.
        val relatedInspectionText = getText(R.string.related_inspections)
        val relatedInspectionGroup = AttributeDisplayGroupData(
            id = Sequence.getNextVal(),
            name = relatedInspectionText,
            sortOrder = WorkOrderDisplayGroupSortOrder.RelatedInspections.ordinal,
            formDefinitionId = formDefinitionId
        )

        // Each related group holds a single attribute, so the fixed sortOrder of 1 never collides
        // within a group.
        val relatedInspectionAttribute = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "cw_inspections",
            label = relatedInspectionText,
            sortOrder = 1,
            description = relatedInspectionText,
            featureCodeId = "list",
            length = 255,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeDomainItems.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = relatedInspectionGroup.id
        )

        val relatedWorkOrderGroup = AttributeDisplayGroupData(
            id = Sequence.getNextVal(),
            name = getText(R.string.related_work_orders),
            sortOrder = WorkOrderDisplayGroupSortOrder.RelatedWorkOrders.ordinal,
            formDefinitionId = formDefinitionId
        )

        // The list of linked work orders, built the same way as the inspections attribute.
        val relatedWorkOrderAttribute = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "cw_workorders",
            label = getText(R.string.related_work_orders),
            sortOrder = 1,
            description = getText(R.string.related_work_orders),
            featureCodeId = "list",
            length = 255,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeDomainItems.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = relatedWorkOrderGroup.id
        )

        // The sort order comes from ServiceRequestAttributeDefinitions' enum rather than from
        // WorkOrderDisplayGroupSortOrder. This group's position therefore depends on that other
        // enum's order.
        val relatedServiceRequestGroup = AttributeDisplayGroupData(
            id = Sequence.getNextVal(),
            name = getText(R.string.related_service_requests),
            sortOrder = ServiceRequestAttributeDefinitions.ServiceRequestDisplayGroupSortOrder.RelatedServiceRequest.ordinal,
            formDefinitionId = formDefinitionId
        )

        val relatedServiceRequestAttribute = createAttributeDefinition(
            id = Sequence.getNextVal(),
            columnName = "cw_servicerequests",
            label = getText(R.string.related_service_requests),
            sortOrder = 1,
            description = getText(R.string.related_service_requests),
            featureCodeId = "list",
            length = 255,
            hidden = false,
            readOnlyForUpdate = true,
            readOnlyForCreate = true,
            fieldType = FieldType.FieldTypeDomainItems.name,
            formDefinitionId = formDefinitionId,
            attributeDisplayGroupId = relatedServiceRequestGroup.id
        )

        // Groups are appended in the order inspections, work orders, service requests. The next
        // line adds the attributes in the same order.
        displayGroups.addAll(
            listOf(
                relatedInspectionGroup,
                relatedWorkOrderGroup,
                relatedServiceRequestGroup
            )
        )
        allAttributes.addAll(
            listOf(
                relatedInspectionAttribute,
                relatedWorkOrderAttribute,
                relatedServiceRequestAttribute
            )
        )
    }

}
