/*
 * Seeds the local configuration database with a fixed work order setup: a parent classification
 * with short code CWW and a child classification "WOC", their form definitions and attributes, the
 * child type's statuses, actions and status-action links, and a map service, layer and per-module
 * layer selections. insertClassificationAndRelatedConfigs is the entry point and seeds only when
 * no negative-id CWW classification exists. It calls the private inserters in an order where each
 * row exists before later rows or queries rely on it. The hard-coded ids on the object are shared
 * by all these inserts, so every run writes the same keys. insertWorkOrderCrewRelationships and
 * persistWorkorderUniversalCustomFields refresh crew relationships and custom-field attributes on
 * the parent form, and two helpers tell whether an attribute set describes associated assets.
 */
package com.welvavex.unity.cityworks.workorders

import com.welvavex.cityworks.api.models.CWFieldBase
import com.welvavex.cityworks.api.models.crew.EmployeeBase
import com.welvavex.cityworks.api.models.crew.EquipmentBase
import com.welvavex.cityworks.api.models.crew.MaterialBase
import com.welvavex.common.db.DbUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.common.CommonConfigSync
import com.welvavex.unity.cityworks.common.UniversalCustomFieldsConfig
import com.welvavex.unity.cityworks.costs.CostsConfig
import com.welvavex.unity.cityworks.inspections.InspectionConfigurations
import com.welvavex.unity.cityworks.workorders.filtersortandcardconfig.WorkOrderCardConfig
import com.welvavex.unity.cityworks.workorders.filtersortandcardconfig.WorkOrderChildFilterConfig
import com.welvavex.unity.cityworks.workorders.filtersortandcardconfig.WorkOrderChildSortConfig
import com.welvavex.unity.cityworks.workorders.filtersortandcardconfig.WorkOrderFilterConfig
import com.welvavex.unity.cityworks.workorders.filtersortandcardconfig.WorkOrderSortConfig
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.ActionData
import com.welvavex.unity.db.config.ActionGroupData
import com.welvavex.unity.db.config.AttributeDisplayGroupData
import com.welvavex.unity.db.config.FormDefinitionData
import com.welvavex.unity.db.config.WorkOrderStatusData
import com.welvavex.unity.db.config.WorkOrderStatusGroupData
import com.welvavex.unity.db.config.WorkOrderTypeData
import com.welvavex.unity.db.config.WorkOrderTypeStatusActionData
import com.welvavex.unity.db.config.sql.ActionGroupTable
import com.welvavex.unity.db.config.sql.ActionTable
import com.welvavex.unity.db.config.sql.AttributeDisplayGroupTable
import com.welvavex.unity.db.config.sql.FormDefinitionTable
import com.welvavex.unity.db.config.sql.FormDefinitionTable.FormDefinitionColumn
import com.welvavex.unity.db.config.sql.MapLayerSelectionTable
import com.welvavex.unity.db.config.sql.MapLayerTable
import com.welvavex.unity.db.config.sql.MapServiceTable
import com.welvavex.unity.db.config.sql.RelationshipTable
import com.welvavex.unity.db.config.sql.WorkOrderStatusGroupTable
import com.welvavex.unity.db.config.sql.WorkOrderStatusTable
import com.welvavex.unity.db.config.sql.WorkOrderTypeStatusActionTable
import com.welvavex.unity.db.config.sql.WorkOrderTypeTable
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.common.DomainItemClassificationAction
import com.welvavex.unity.model.common.DomainItemClassificationRole
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.common.MapLayerSelection
import com.welvavex.unity.model.common.MapService
import com.welvavex.unity.model.common.Module_DomainItemClassification
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.DomainValue
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText

/**
 * Ids are hard-coded rather than drawn from Sequence, so rows written here can be found again by
 * fixed keys; the var ids are read at call time, so changing one only affects inserts and lookups
 * made after the change.
 */
object WorkOrderConfigurations {
    @JvmStatic
    var workorderMapLayerId = 101L
    var workorderMapServiceId: Long = 100
    /**
     * Key for the parent classification, its two default actions, its connector role, its module
     * link and the module lookup in insertHardcodedMapConfig.
     */
    var workorderClassificationId: Long = -1000
    var workorderClassificationFormDefinitionId: Long = -1001
    /**
     * Ids for the child classification, its form definition and its WorkOrderTypeData row, which
     * is the type key in every status-action link below.
     */
    var workorderChildClassificationId: Long = -1100
    var workorderChildFormDefinitionId: Long = -1101
    var workorderChildDomainItemTypeId: Long = -1101
    val startStatusId: Long = 101
    /**
     * Fixed status ids for child items; the type's initial status and the status groups refer to
     * them.
     */
    val assetWorkNotCompletedStatusId = -1201L
    val assetWorkCompleteStatusId = -1202L
    val assetCreateRelatedWorkOrderStatusId = -1203L
    /**
     * Fixed action ids for child items; each is tied to one of the status ids above when the
     * action is built.
     */
    val assetCompleteActionId = -1211L
    val assetUndoActionId = -1212L
    val assetCreateRelatedWorkOrderActionId = -1213L

    /**
     * Both conditions must hold; the && short-circuits, so the type-source lookup runs only when
     * an associated-asset attribute is present.
     */
    @JvmStatic
    fun isCityworksWorkOrderAssociatedAssets(
        attributeDefinitions: Collection<AttributeDefinition>,
        workOrderTypeId: Long
    ) = (findCityworksWorkOrderAssociatedAssetAttribute(attributeDefinitions) != null) && (
        CityworksConfig.getWorkOrderTypeSource(workOrderTypeId)
            == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER
    )

    /**
     * Returns the first attribute flagged isCityworksWorkOrderAssetAttribute, or null for an empty
     * collection or when none is flagged.
     */
    @JvmStatic
    fun findCityworksWorkOrderAssociatedAssetAttribute(
        attributeDefinitions: Collection<AttributeDefinition>
    ): AttributeDefinition? = attributeDefinitions.find { it.isCityworksWorkOrderAssetAttribute }

    /**
     * The whole method is guarded by one existence check, so repeated calls after a successful
     * seed insert nothing, including the map config.
     */
    fun insertClassificationAndRelatedConfigs() {
        // May be null when no such module is found; then no module link is written, and
        // insertHardcodedMapConfig finds no modules and creates no layer selections.
        val cityworksModuleId = CityworksConfig.findCityworksModule()?.id
        // Matches only negative ids, which is how the seeded row (id -1000) is created; a
        // positive-id CWW row does not count and seeding still runs. The literal "CWW" equals
        // ShortCodes.CWW.name, since an enum constant's name is its declared identifier.
        val oldCityworksClassification = DomainItemClassification.TABLE.querySingleItem(
            false, "shortCode = ? AND id < 0 ", arrayOf("CWW")
        )
        if (oldCityworksClassification == null) {
            LogUtils.i("Inserting Cityworks workorder classification and related config")
            // The form definition is inserted before its attributes and before the classification
            // that references workorderClassificationFormDefinitionId.
            insertFormDefinition()
            insertFormAttributes()
            // Unlike the child actions, these two take fresh ids from Sequence, so their ids
            // differ between installs.
            val action1 = ActionData(Sequence.getNextVal(),
                "VIEW ON MAP", -1,
                false, null,
                "VIEW ON MAP", 12)
            val reportAction = ActionData(Sequence.getNextVal(),
                "CREATE_DOMAIN_ITEM", -1,
                false, null,
                "CREATE_DOMAIN_ITEM", 4)
            ActionTable.TABLE.bulkInsert(false, listOf(action1, reportAction))
            // Attaches both new actions to the parent classification by the ids just generated.
            val mapLayerSelectionDefaultAction1 =
                DomainItemClassificationAction(workorderClassificationId, action1.id)
            val mapLayerSelectionDefaultAction2 =
                DomainItemClassificationAction(workorderClassificationId, reportAction.id)
            DomainItemClassificationAction.TABLE.bulkInsert(
                false,
                listOf(mapLayerSelectionDefaultAction1, mapLayerSelectionDefaultAction2)
            )
            val connectorDomainItemClassificationRole =
                DomainItemClassificationRole(
                    workorderClassificationId,
                    "ROLE_CW_CONNECTOR", null
                )
            DomainItemClassificationRole.TABLE.insert(false, connectorDomainItemClassificationRole)
            // The parent points at the form from insertFormDefinition, and the child at
            // workorderChildFormDefinitionId, whose form is written later by
            // insertWorkorderChildDomainItemType.
            val domainItemClassification = DomainItemClassification(workorderClassificationId,
                "Work Orders", workorderClassificationFormDefinitionId,
                true, null, null,
                DomainItemClassification.ShortCodes.CWW.name, null, null)
            val domainItemChildClassification = DomainItemClassification(workorderChildClassificationId,
                "Work Order Child", workorderChildFormDefinitionId,
                false, null, null,
                "WOC", null, null)
            DomainItemClassification.TABLE.bulkInsert(
                false,
                listOf(domainItemClassification, domainItemChildClassification)
            )
            // Runs after both classifications are inserted because the child type row stores this
            // classification id; !! throws if the id property is null.
            insertWorkorderChildDomainItemType(domainItemChildClassification.id!!)
            // Links the parent classification to the module with sortOrder 0;
            // insertHardcodedMapConfig reads this link back.
            cityworksModuleId?.let { moduleId ->
                val applicationClassification = Module_DomainItemClassification().also {
                    it.applicationId = moduleId
                    it.domainItemClassificationId = domainItemClassification.id!!
                    it.sortOrder = 0
                }
                Module_DomainItemClassification.TABLE.insert(false, applicationClassification)
            }
            // Must follow the module link insert, since it queries module classifications to
            // decide which modules get a map layer selection.
            insertHardcodedMapConfig()
        }
    }

    /**
     * The title and description come from string resources, and the card, sort and filter configs
     * are stored on the row; the map layer id is set here and written again in
     * insertHardcodedMapConfig.
     */
    private fun insertFormDefinition() {
        val formDefinition = FormDefinitionData(workorderClassificationFormDefinitionId,
            getText(R.string.work_order),
            workorderMapLayerId, null, null, false, null,
            getText(R.string.work_order), false, null,
            null, WorkOrderCardConfig.config,
            WorkOrderSortConfig.config, WorkOrderFilterConfig.config,
            null, false, null, null, null, false, null, 0)
        FormDefinitionTable.TABLE.insert(false, formDefinition)
    }

    private fun insertFormAttributes() {
        WorkOrderAttributeDefinitions.createAttributeAndDisplayGroups(workorderClassificationFormDefinitionId)
    }

    /**
     * Child form definition: in the slot where the parent form gets WorkOrderCardConfig.config it
     * gets null, and it uses the child sort and filter configs.
     */
    private fun insertFormAndAttributeDefinitionForChildDomainItemType() {

        val formName = "WorkOrder Child Form"

        val formDefinition = FormDefinitionData(workorderChildFormDefinitionId,
            formName, workorderMapLayerId, null, null,
            false, null, formName,
            false, null, null, null,
            WorkOrderChildSortConfig.config,
            WorkOrderChildFilterConfig.config, null,
            false, null, null, null, false, null, 0)
        FormDefinitionTable.TABLE.insert(false, formDefinition)

        // One "General" display group holds all three child attributes through generalGroup.id.
        val generalGroup = AttributeDisplayGroupData(Sequence.getNextVal(), "General", 0, workorderChildFormDefinitionId)

        // geometry, displayName and displayType attributes share the same form and group, and
        // differ in column name, label, field type and one flag.
        val geometryAttribute = CityworksConfig.createAttributeDefinition(
            Sequence.getNextVal(), "geometry", "geometry", 0,
            "Geometry", null, null, null,
            10, false, true, true,
            false, FieldType.FieldTypeGeometry.name, false, false,
            workorderChildFormDefinitionId, generalGroup.id
        )

        val displayNameAttribute = CityworksConfig.createAttributeDefinition(
            Sequence.getNextVal(), "displayName", "displayName", 0,
            "Display Name", null, null, null,
            10, false, true, false,
            false, FieldType.FieldTypeString.name, false, false,
            workorderChildFormDefinitionId, generalGroup.id
        )

        val displayTypeAttribute = CityworksConfig.createAttributeDefinition(
            Sequence.getNextVal(), "displayType", "displayType", 0,
            "Display Type", null, null, null,
            10, false, true, false,
            false, FieldType.FieldTypeString.name, false, false,
            workorderChildFormDefinitionId, generalGroup.id
        )

        val generalAttributes = listOf(geometryAttribute,
            displayNameAttribute,
            displayTypeAttribute)

        // The group row is written before the attributes that carry its id.
        AttributeDisplayGroupTable.TABLE.insert(
            false,
            generalGroup
        )

        AttributeDefinition.TABLE.bulkInsert(false, generalAttributes)
    }

    /**
     * Order matters: the child form comes first, then the type that names it, then statuses,
     * actions, their links, action groups and status groups.
     */
    private fun insertWorkorderChildDomainItemType(classificationId: Long) {

        insertFormAndAttributeDefinitionForChildDomainItemType()

        // New child items start in assetWorkNotCompletedStatusId, the type's initial status.
        val workOrderTypeData = WorkOrderTypeData(
            workorderChildDomainItemTypeId, "WorkorderChildDomainItemType",
            assetWorkNotCompletedStatusId, -1, null,
            workorderChildFormDefinitionId, classificationId, null
        )
        WorkOrderTypeTable.TABLE.insert(false, workOrderTypeData)

        val childWorkOrderStatus = listOf(
            WorkOrderStatusData(
                assetWorkNotCompletedStatusId, getText(
                    R.string.todo
                )
            ),
            WorkOrderStatusData(
                assetWorkCompleteStatusId, getText(
                    R.string.completed
                )
            ),
            WorkOrderStatusData(
                assetCreateRelatedWorkOrderStatusId,
                getText(R.string.create_related_work_order)
            )
        )

        val childAssetActions = listOf(
            ActionData(
                assetCompleteActionId,
                getText(R.string.complete), assetWorkCompleteStatusId,
                false, null, null, 1
            ),
            ActionData(
                assetUndoActionId,
                getText(R.string.undo_completion),
                assetWorkNotCompletedStatusId,
                false, null, null, 1
            ),
            ActionData(
                assetCreateRelatedWorkOrderActionId,
                getText(R.string.create_related_work_order),
                assetCreateRelatedWorkOrderStatusId,
                false, null, null,
                4
            )
        )

        // The rows give, per status, the actions offered: in not-completed, complete, create
        // related work order and create related inspection; in completed, undo, create related
        // work order and create related inspection. Undo is never offered before completion. The
        // inspection action id comes from InspectionConfigurations and is not inserted here.
        val workOrderTypeStatusActions = listOf(
            WorkOrderTypeStatusActionData(
                workorderChildDomainItemTypeId,
                assetWorkNotCompletedStatusId,
                assetCompleteActionId
            ),
            WorkOrderTypeStatusActionData(
                workorderChildDomainItemTypeId,
                assetWorkCompleteStatusId,
                assetUndoActionId
            ),
            WorkOrderTypeStatusActionData(
                workorderChildDomainItemTypeId,
                assetWorkNotCompletedStatusId,
                assetCreateRelatedWorkOrderActionId
            ),
            WorkOrderTypeStatusActionData(
                workorderChildDomainItemTypeId,
                assetWorkCompleteStatusId,
                assetCreateRelatedWorkOrderActionId
            ),
            WorkOrderTypeStatusActionData(
                workorderChildDomainItemTypeId,
                assetWorkNotCompletedStatusId,
                InspectionConfigurations.assetCreateRelatedInspectionActionId
            ),
            WorkOrderTypeStatusActionData(
                workorderChildDomainItemTypeId,
                assetWorkCompleteStatusId,
                InspectionConfigurations.assetCreateRelatedInspectionActionId
            )
        )

        // All three child actions get group 2; the inspection action gets no group row here.
        val actionGroups = listOf(
            ActionGroupData(assetUndoActionId, 2),
            ActionGroupData(assetCompleteActionId, 2),
            ActionGroupData(assetCreateRelatedWorkOrderActionId, 2)
        )

        // Each status maps to a status group; toString().toLong() turns the enum's id into a Long
        // and throws NumberFormatException if its text is not numeric.
        val workOrderStatusGroup = listOf(
            WorkOrderStatusGroupData(
                assetWorkNotCompletedStatusId,
                WorkOrderStatusGroupData.Name.MOBILE_NOT_STARTED.id.toString().toLong()
            ),
            WorkOrderStatusGroupData(
                assetWorkCompleteStatusId,
                WorkOrderStatusGroupData.Name.MOBILE_COMPLETED.id.toString().toLong()
            ),
            WorkOrderStatusGroupData(
                assetCreateRelatedWorkOrderStatusId,
                WorkOrderStatusGroupData.Name.FIELD_RELEVANT.id.toString().toLong()
                )
        )

        WorkOrderStatusTable.TABLE.bulkInsert(false, childWorkOrderStatus)

        ActionTable.TABLE.bulkInsert(false, childAssetActions)

        WorkOrderTypeStatusActionTable.TABLE.bulkInsert(false, workOrderTypeStatusActions)

        ActionGroupTable.TABLE.bulkInsert(false, actionGroups)

        WorkOrderStatusGroupTable.TABLE.bulkInsert(false, workOrderStatusGroup)

    }

    private fun insertHardcodedMapConfig() {
        // var because it is replaced by the newly built layer when none usable exists, and the
        // selections below reference whichever layer ends up here.
        var existingMapLayer = ConfigData.queryMapLayer(false, workorderMapLayerId)
        // Reads the module ids linked to the parent classification, which
        // insertClassificationAndRelatedConfigs wrote just before calling this.
        val classificationModules = ConfigData.queryModuleDomainItemClassifications(
            false, workorderClassificationId
        ).map { it.applicationId }
        // Service and layer are recreated when the layer is missing or has no service attached;
        // otherwise the stored layer is reused unchanged.
        if (existingMapLayer == null || existingMapLayer.mapService == null) {
            val mapService = MapService().apply {
                description = "WorkOrder Map Service"
                restUrl = ""
                mobileUrl = ""
                userName = ""
                password = ""
                id = workorderMapServiceId
                version = 0
                isActive = true
            }
            MapServiceTable.TABLE.insert(false, mapService)
            // The layer is tied to workorderMapServiceId, the id given to the service inserted
            // just above.
            existingMapLayer = MapLayer.create().apply {
                id = workorderMapLayerId
                version = 0
                setMapServiceId(workorderMapServiceId)
                label = getText(R.string.work_order)
                featureType = "WorkOrderDetail"
                layerIndex = 0
                layerType = "Overlay"
                identityColumn = "objectid"
                sortOrder = 4
                isViewable = true
                isWorkOrderAsset = true
                isOnline = false
            }
            MapLayerTable.TABLE.insert(false, existingMapLayer)
            // link the work order form definition to the work order map layer
            ConfigData.formDefinitions[workorderClassificationFormDefinitionId]?.let { formDefinition ->
                val formContentValues = FormDefinitionTable.TABLE.setItem(formDefinition)
                // Sets MAPLAYER_ID on the form's content values and updates the row by its id;
                // when the form definition is absent from ConfigData.formDefinitions, no update is
                // made.
                DbUtils.put(
                    formContentValues,
                    FormDefinitionColumn.MAPLAYER_ID,
                    workorderMapLayerId
                )
                FormDefinitionTable.TABLE.updateSingleItem(
                    false,
                    "${FormDefinitionColumn._ID} = ?",
                    arrayOf(formDefinition.id.toString()),
                    formContentValues
                )
            }
        }
        // A module gets a new selection only if none of its existing selections points at
        // workorderMapLayerId, so reruns add no duplicates; with two linked modules where one
        // already has the layer, one row is inserted.
        classificationModules.forEach { moduleId ->
            if (ConfigData.queryModuleMapLayerSelections(false, moduleId)
                    .filter { it.mapLayer?.id == workorderMapLayerId }
                    .isEmpty()
            ) {
                val mapLayerSelection = MapLayerSelection().apply {
                    // Each new selection takes the next sequence value, so ids stay distinct
                    // across modules and across processes.
                    id = Sequence.getNextVal()
                    version = 0
                    isActive = true
                    description = getText(R.string.work_order)
                    applicationId = moduleId
                    // Points at the queried or newly created layer held in existingMapLayer.
                    mapLayer = existingMapLayer
                    isSelected = true
                    isSearchable = true
                    isSearchSelected = false
                    isChildAsset = false
                    downloadInterval = 0
                    extent = null
                    recorderType = "Default"
                }
                MapLayerSelectionTable.TABLE.insert(false, mapLayerSelection)
            }
        }
    }

    fun insertWorkOrderCrewRelationships(
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        crewMaterials: Map<Int, List<MaterialBase>>,
        accountDomainValues: List<DomainValue>
    ) {
        // Attributes of the parent work order form, copied into a list and passed both to
        // relationship creation and to the account step below.
        val costAttributes = ConfigData.getAttributeDefinitions(workorderClassificationFormDefinitionId).toList()
        // The new relationship list is first passed to removeCostRelatedExistingRelationships and
        // then bulk-inserted.
        CommonConfigSync.createCrewRelationShip(
            costAttributes,
            crewEmployees, crewEquipments, crewMaterials
        ).apply {
            CostsConfig.removeCostRelatedExistingRelationships(this)
            RelationshipTable.TABLE.bulkInsert(false,this)
        }

        //todo: Handle if account was added/updated now the code below code is written w.r.t if Account is deleted from the list
        if (accountDomainValues.isEmpty()) {
            // Runs only when accountDomainValues is empty: every attribute whose reference table
            // is cw_account is made non-editable in both normal and edit mode. A non-empty list
            // changes nothing here.
            costAttributes.filter {
                it.referenceDataTable == "cw_account"
            }.map {
                // map changes the same attribute objects and passes them on; they are then written
                // back one row at a time by id.
                it.isEditable = false
                it.isEditableInEditMode = false
                it
            }.forEach {
                AttributeDefinition.TABLE.updateSingleItem(false, "id = ?", arrayOf(it.id.toString()),
                        AttributeDefinition.TABLE.setItem(it))
            }
        }
    }

    /**
     * Deletes local custom-field attributes on the parent form first, so the deletion happens even
     * when the incoming list has no WORKORDER entries and nothing new is inserted.
     */
    fun persistWorkorderUniversalCustomFields(universalCustomFields: List<CWFieldBase>) {
        deleteLocalUniversalCustomFieldAttributes(workorderClassificationFormDefinitionId)
        val workorderUniversalCustomFieldList = universalCustomFields.filter {
            it.tableName == "WORKORDER"
        }

        // Groups and attributes from every created pair are gathered so each table gets one bulk
        // insert, with groups written before attributes.
        val workOrderDisplayGroupList = arrayListOf<AttributeDisplayGroupData>()
        val workOrderAttributeList = arrayListOf<AttributeDefinition>()

        // The groups' sort order is the ordinal of UniversalCustomField in
        // WorkOrderDisplayGroupSortOrder, so reordering that enum moves these groups.
        UniversalCustomFieldsConfig.createDisplayGroupAndAttributes(workorderUniversalCustomFieldList,
                workorderClassificationFormDefinitionId, WorkOrderAttributeDefinitions.WorkOrderDisplayGroupSortOrder.UniversalCustomField.ordinal)
                .forEach { (displayGroupData, attributeDefinitionList) ->
                    workOrderDisplayGroupList.add(displayGroupData)
                    workOrderAttributeList.addAll(attributeDefinitionList)
                }

        AttributeDisplayGroupTable.TABLE.bulkInsert(false, workOrderDisplayGroupList)
        AttributeDefinition.TABLE.bulkInsert(false, workOrderAttributeList)
    }

    private fun deleteLocalUniversalCustomFieldAttributes(formDefinitionId: Long) {
        // Keyed by column name; associate keeps the last attribute when two share a column name,
        // and a null result from findMapByFormDefinitionId leaves the id list null.
        val formAttributes = AttributeDefinition.findMapByFormDefinitionId(false, formDefinitionId)
            ?.values?.associate { it.columnName to it }
        // Example: with columns cf_depth, a column listed as a general work order column, and
        // myfield, only myfield's id is collected for deletion.
        val workOrderGeneralAttribute = WorkOrdersDomainItemUtil.getWorkorderAttributeColumns()
        // Universal custom fields are prefixed with "cf_"; form attributes without that prefix
        // that are not general work order columns are local UCFs and get removed
        val localUfcAttributesIds = formAttributes
            ?.filterKeys { !it.startsWith("cf_") && !workOrderGeneralAttribute.contains(it) }
            ?.values?.mapNotNull { it.id }
        // Receives the collected ids, which may be null or empty, scoped to this form definition.
        ConfigData.deleteAttributeDefinitionByIds(false, localUfcAttributesIds, formDefinitionId)
    }
}
