/*
 * Seeds the local configuration tables with fixed-id records that make inspections work as a
 * domain item classification. It creates a form with attribute definitions, actions, a role, a
 * child classification with its own type, status and action group, and a map service, layer and
 * per-module layer selections. insertInspectionDomainItemClassification does the form and
 * classification seeding at most once per database, guarded by a lookup for a negative-id "CWI"
 * classification. insertMapConfig runs three steps in a fixed order: it fills
 * classificationModules, removes other "Inspection" overlay layers, then adds the layer if needed
 * and one selection per collected module. The records point at each other through the ids held in
 * this object's fields, so those fields must keep the same values across calls.
 */
package com.welvavex.unity.cityworks.inspections

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.inspections.filtersortandcardconfig.InspectionCardConfig
import com.welvavex.unity.cityworks.inspections.filtersortandcardconfig.InspectionChildFilterConfig
import com.welvavex.unity.cityworks.inspections.filtersortandcardconfig.InspectionChildSortConfig
import com.welvavex.unity.cityworks.inspections.filtersortandcardconfig.InspectionFilterConfig
import com.welvavex.unity.cityworks.inspections.filtersortandcardconfig.InspectionSortConfig
import com.welvavex.unity.cityworks.workorders.WorkOrderConfigurations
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
import com.welvavex.unity.db.config.sql.MapLayerSelectionTable
import com.welvavex.unity.db.config.sql.MapLayerTable
import com.welvavex.unity.db.config.sql.MapServiceTable
import com.welvavex.unity.db.config.sql.WorkOrderStatusGroupTable
import com.welvavex.unity.db.config.sql.WorkOrderStatusTable
import com.welvavex.unity.db.config.sql.WorkOrderTypeStatusActionTable
import com.welvavex.unity.db.config.sql.WorkOrderTypeTable
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.common.DomainItemClassificationAction
import com.welvavex.unity.model.common.DomainItemClassificationRole
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.common.MapLayerSelection
import com.welvavex.unity.model.common.MapService
import com.welvavex.unity.model.common.Module_DomainItemClassification
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText

/**
 * Singleton holding the fixed ids that link the seeded records. Most are vars, so the seeding
 * methods read whatever values they hold at call time.
 */
object InspectionConfigurations {
    /**
     * Exposed to Java callers as a static getter and setter. The id is used both as the map layer
     * of both form definitions and as the id of the hard-coded layer.
     */
    @JvmStatic
    var inspectionMapLayerId = 201L
    /**
     * Used as the seeded MapService id and as the service link set on the seeded layer, so the two
     * must stay equal.
     */
    val mapServiceId = 200L
    /**
     * Starts empty and is filled only by configureMapLayerPrerequisites. While it is empty,
     * insertHardcodedMapConfig adds no layer selections.
     */
    var classificationModules: List<Long> = emptyList()

    var inspectionClassificationId: Long = -2000
    var inspectionClassificationFormDefinitionId: Long = -2001
    var inspectionChildClassificationId: Long = -2100
    /**
     * The child form definition id and the child domain item type id below share the value -2101.
     * They are written to different tables (FormDefinitionTable and WorkOrderTypeTable).
     */
    var inspectionChildFormDefinitionId: Long = -2101
    var inspectionChildDomainItemTypeId: Long = -2101
    val startStatusId: Long = 101

    /**
     * This status id and the action id below are used only by the child type's records, inserted
     * in insertInspectionChildDomainItemType.
     */
    val assetCreateRelatedInspectionStatusId: Long = -2203
    val assetCreateRelatedInspectionActionId: Long = -2213

    /**
     * Insert the domain item classifications and forms, attribute definitions etc. for inspections
     */
    fun insertInspectionDomainItemClassification() {
        // The module lookup may return null. In that case applicationId is null and the module
        // link at the end is skipped.
        val module = CityworksConfig.findCityworksModule()
        val applicationId = module?.id
        // Only a classification with short code "CWI" and a negative id blocks seeding. A "CWI"
        // row with a positive id does not stop the inserts below.
        val oldCityworksClassification = DomainItemClassification.TABLE.querySingleItem(false,
                "shortCode = ? AND id < 0 ",
                arrayOf("CWI"))

        // Makes the whole seeding a one-time step: once the negative-id "CWI" classification
        // exists, later calls insert nothing.
        if (oldCityworksClassification == null) {
            LogUtils.i("Inserting Cityworks classification and related config")
            // The form definition and its attributes are written first. The classification
            // inserted further down refers to inspectionClassificationFormDefinitionId.
            insertFormAndAttributeDefinitionForInspectionDomainItemType()

            //Insert Action Data
            val viewOnMapAction = ActionData(Sequence.getNextVal(),
                    "VIEW ON MAP",
                    -1L,
                    false,
                    null,
                    "VIEW ON MAP",
                    12)
            // Both default actions take sequence ids rather than fixed ones. The
            // classification-action links below therefore read the ids from these objects instead
            // of from constants.
            val createDomainItemAction = ActionData(Sequence.getNextVal(),
                    "CREATE_DOMAIN_ITEM",
                    -1L,
                    false,
                    null,
                    "CREATE_DOMAIN_ITEM",
                    4)

            // Removes every negative-id action before inserting. This clears seeded actions left
            // over from earlier runs. It runs before insertInspectionChildDomainItemType, so the
            // -2213 action inserted there is not deleted.
            ActionTable.TABLE.delete(false, "${ActionTable.ActionColumn._ID} < 0", null)
            ActionTable.TABLE.bulkInsert(false, listOf(viewOnMapAction, createDomainItemAction))

            // Links the inspection classification to both new actions by id. These rows are
            // written before the classification row itself at the bulk insert below.
            val domainItemClassificationDefaultAction1 = DomainItemClassificationAction(inspectionClassificationId, viewOnMapAction.id)
            val domainItemClassificationDefaultAction2 = DomainItemClassificationAction(inspectionClassificationId, createDomainItemAction.id)
            DomainItemClassificationAction.TABLE.bulkInsert(false, listOf(domainItemClassificationDefaultAction1, domainItemClassificationDefaultAction2))

            // Grants the inspection classification to the "ROLE_CW_CONNECTOR" role; the third
            // argument is left null.
            val domainItemClassificationRole = DomainItemClassificationRole(inspectionClassificationId, "ROLE_CW_CONNECTOR", null)
            DomainItemClassificationRole.TABLE.insert(false, domainItemClassificationRole)

            //Classification
            val domainItemClassification = DomainItemClassification(inspectionClassificationId, "Inspections", inspectionClassificationFormDefinitionId, true, null, null, DomainItemClassification.ShortCodes.CWI.name,null, null)
            // The child classification uses short code "WOC" and passes false where the parent
            // passes true. It has its own form definition, seeded later through
            // insertInspectionChildDomainItemType.
            val domainItemChildClassification = DomainItemClassification(inspectionChildClassificationId, "Inspection Child", inspectionChildFormDefinitionId, false, null, null, "WOC",null, null)
            // Parent and child classifications are written in a single bulk insert.
            DomainItemClassification.TABLE.bulkInsert(false, listOf(domainItemClassification, domainItemChildClassification))

            // The child type is created with the child classification's id, which ties the type to
            // that classification.
            insertInspectionChildDomainItemType(domainItemChildClassification.id)

            // Links the classification to the Cityworks module with sort order 0, but only when
            // the module lookup found a module.
            applicationId?.let {
                val applicationClassification = Module_DomainItemClassification()
                applicationClassification.applicationId = it
                applicationClassification.domainItemClassificationId = domainItemClassification.id
                applicationClassification.sortOrder = 0L
                Module_DomainItemClassification.TABLE.insert(false, applicationClassification)
            }
        }
    }

    /**
     * Builds the inspection form definition with the inspection card, sort and filter configs. It
     * then adds one "General" display group and four attribute definitions that reference both the
     * form id and the group id.
     */
    private fun insertFormAndAttributeDefinitionForInspectionDomainItemType() {
        //Form Data
        val formDefinition = FormDefinitionData(inspectionClassificationFormDefinitionId,
                "Inspection Form",
                inspectionMapLayerId,
                null,
                null,
                false,
                null,
                "Inspection Form",
                false,
                null,
                null,
                InspectionCardConfig.config,
                InspectionSortConfig.config,
                InspectionFilterConfig.config,
                null,
                false,
                null,
                null,
                null,
                false,
                null,0)
        FormDefinitionTable.TABLE.insert(false, formDefinition)

        //Inspection Form Group
        val generalGroup = AttributeDisplayGroupData(Sequence.getNextVal(),
                "General",
                0,
                inspectionClassificationFormDefinitionId)


        // The default is the code of the inspection start status. If InspectionsDomainItemUtil
        // finds no start status, the safe call yields null and the attribute gets no default.
        // Values come from the "city_works_inspection_status" coded domain.
        val statusAttribute = CityworksConfig.createAttributeDefinition(Sequence.getNextVal(),
                "status",
                "status",
                0,
                getText(R.string.cityworks_status),
                InspectionsDomainItemUtil.getInspectionStartStatus()?.code,
                "city_works_inspection_status",
                null,
                10,
                false,
                true,
                true,
                false,
                FieldType.CODED_VALUE.name,
                false,
                false,
                inspectionClassificationFormDefinitionId,
                generalGroup.id)
        // Unlike the other attributes, the second argument here is the localized label rather than
        // the field name. The type is an integer with the "city_works_inspection_template" domain.
        val templateAttribute = CityworksConfig.createAttributeDefinition(Sequence.getNextVal(),
                "inspectionTemplate",
                getText(R.string.inspection_template),
                1,
                getText(R.string.inspection_template),
                null,
                "city_works_inspection_template",
                null,
                55,
                false,
                false,
                false,
                false,
                FieldType.FieldTypeInteger.name,
                false,
                false,
                inspectionClassificationFormDefinitionId,
                generalGroup.id)
        // The date attribute defaults to "now".
        val prjStartDateAttribute = CityworksConfig.createAttributeDefinition(Sequence.getNextVal(),
                "prjStartDate",
                "prjStartDate",
                2,
                getText(R.string.cityworks_projected_start_date),
                "now",
                null,
                null,
                30,
                false,
                true,
                true,
                false,
                FieldType.FieldTypeDate.name,
                false,
                false,
                inspectionClassificationFormDefinitionId,
                generalGroup.id)
        // Coded-value attribute backed by the "city_works_inspection_priority" domain. It has no
        // default value.
        val priorityAttribute = CityworksConfig.createAttributeDefinition(Sequence.getNextVal(),
                "priority",
                "priority",
                3,
                getText(R.string.cityworks_priority),
                null,
                "city_works_inspection_priority",
                null,
                10,
                false,
                true,
                true,
                false,
                FieldType.CODED_VALUE.name,
                false,
                false,
                inspectionClassificationFormDefinitionId,
                generalGroup.id)

        // The list order (status, template, priority, start date) differs from the fourth
        // arguments 0, 1, 3, 2.
        val attributeDefinitions = listOf(statusAttribute, templateAttribute, priorityAttribute, prjStartDateAttribute)


        // The group is inserted before the attributes, whose last argument refers to
        // generalGroup.id.
        AttributeDisplayGroupTable.TABLE.insert(false, generalGroup)
        AttributeDefinition.TABLE.bulkInsert(false, attributeDefinitions)


    }

    /**
     * Builds the child form: there is no card config (null), and it uses the child sort and filter
     * configs. It has one "General" group and three attributes (geometry, displayName,
     * displayType), all passing 0 as the fourth argument.
     */
    private fun insertFormAndAttributeDefinitionForChildDomainItemType() {
        //Form Data
        val formDefinition = FormDefinitionData(inspectionChildFormDefinitionId,
                "Inspection Child Form",
                inspectionMapLayerId,
                null,
                null,
                false,
                null,
                "Inspection Child Form",
                false,
                null,
                null,
                null,
                InspectionChildSortConfig.config,
                InspectionChildFilterConfig.config,
                null,
                false,
                null,
                null,
                null,
                false,
                null,0)
        FormDefinitionTable.TABLE.insert(false, formDefinition)

        //Inspection Child Form Group
        val generalGroup = AttributeDisplayGroupData(Sequence.getNextVal(),
                "General",
                0,
                inspectionChildFormDefinitionId)


        val attributeDefinitions = listOf(
                CityworksConfig.createAttributeDefinition(Sequence.getNextVal(),
                        "geometry",
                        "geometry",
                        0,
                        "Geometry",
                        null,
                        null,
                        null,
                        10,
                        false,
                        true,
                        true,
                        false,
                        FieldType.FieldTypeGeometry.name,
                        false,
                        false,
                        inspectionChildFormDefinitionId,
                        generalGroup.id),
                CityworksConfig.createAttributeDefinition(Sequence.getNextVal(),
                        "displayName",
                        "displayName",
                        0,
                        "Display Name",
                        null,
                        null,
                        null,
                        10,
                        false,
                        true,
                        false,
                        false,
                        FieldType.FieldTypeString.name,
                        false,
                        false,
                        inspectionChildFormDefinitionId,
                        generalGroup.id),
                CityworksConfig.createAttributeDefinition(Sequence.getNextVal(),
                        "displayType",
                        "displayType",
                        0,
                        "Display Type",
                        null,
                        null,
                        null,
                        10,
                        false,
                        true,
                        false,
                        false,
                        FieldType.FieldTypeString.name,
                        false,
                        false,
                        inspectionChildFormDefinitionId,
                        generalGroup.id))

        // Same order as the parent form: the group first, then the attributes that reference it.
        AttributeDisplayGroupTable.TABLE.insert(false, generalGroup)
        AttributeDefinition.TABLE.bulkInsert(false, attributeDefinitions)


    }

    /**
     * Insert Child DomainItemType, its status group and child asset action
     */
    private fun insertInspectionChildDomainItemType(classificationId: Long) {
        // The child form must exist before the type inserted next, which references
        // inspectionChildFormDefinitionId.
        insertFormAndAttributeDefinitionForChildDomainItemType()

        //insertWorkOrderTypeData
        val childType = WorkOrderTypeData(inspectionChildDomainItemTypeId,
                "InspectionChildDomainItemType",
                -1L,
                -1L,
                null,
                inspectionChildFormDefinitionId,
                classificationId,null)

        // The child type uses -1L for its third and fourth arguments and points at the child
        // classification passed in.
        WorkOrderTypeTable.TABLE.insert(false, childType)

        //insert work_order_status
        val childWorkOrderStatus = listOf(WorkOrderStatusData(assetCreateRelatedInspectionStatusId, getText(R.string.create_related_inspection_order)))

        //insert AssetActions
        val childAssetActions = listOf(ActionData(assetCreateRelatedInspectionActionId,
                getText(R.string.create_related_inspection_order),
                assetCreateRelatedInspectionStatusId,
                false,
                null,
                null,
                3))


        //insert WOAssetActions
        val workOrderTypeStatusActions = listOf(
                WorkOrderTypeStatusActionData(inspectionChildDomainItemTypeId, -1L, assetCreateRelatedInspectionActionId),
                WorkOrderTypeStatusActionData(inspectionChildDomainItemTypeId, -1L, WorkOrderConfigurations.assetCreateRelatedWorkOrderActionId))


        //insert Action Groups
        val actionGroups = listOf(ActionGroupData(assetCreateRelatedInspectionActionId, 2L))

        // Puts the new status into the FIELD_RELEVANT status group. The group id is converted to
        // Long by way of its string form, which throws if that string is not numeric.
        val workOrderStatusGroup = listOf(WorkOrderStatusGroupData(assetCreateRelatedInspectionStatusId, WorkOrderStatusGroupData.Name.FIELD_RELEVANT.id.toString().toLong()))
        //persist statuses, actions and groups
        WorkOrderStatusTable.TABLE.bulkInsert(false, childWorkOrderStatus)
        ActionTable.TABLE.bulkInsert(false, childAssetActions)
        WorkOrderTypeStatusActionTable.TABLE.bulkInsert(false, workOrderTypeStatusActions)
        ActionGroupTable.TABLE.bulkInsert(false, actionGroups)
        WorkOrderStatusGroupTable.TABLE.bulkInsert(false, workOrderStatusGroup)
    }

    /**
     * Returns true when a classification with either the CWI or the CWW short code is found. No id
     * check is applied here, unlike the negative-id check used when seeding.
     */
    @JvmStatic
    fun isCityworksClassificationAvail(): Boolean {

        return DomainItemClassification.findByShortCode(false, DomainItemClassification.ShortCodes.CWI.shortCode) != null
                || DomainItemClassification.findByShortCode(false, DomainItemClassification.ShortCodes.CWW.shortCode) != null
    }

    /**
     * The order matters. The first step fills classificationModules, which the last step iterates.
     * Stale server layers are removed before the hard-coded layer and its selections are added.
     */
    fun insertMapConfig() {
        configureMapLayerPrerequisites()
        deleteServerMapConfigsIfAny()
        insertHardcodedMapConfig()
    }

    /**
     * Updates classificationModules only when the short-code cache holds a CWI entry; otherwise
     * the field keeps its previous value. The module query uses inspectionClassificationId, not
     * the cached classification's id.
     */
    private fun configureMapLayerPrerequisites() {
        //collect the modules that use the inspection classification
        DomainItemClassification.domainItemClassificationByShortCodeCache[DomainItemClassification.ShortCodes.CWI]?.let {
            val moduleList = ConfigData.queryModuleDomainItemClassifications(false, inspectionClassificationId)
            classificationModules = moduleList.map { module -> module.applicationId }
        }
    }

    private fun insertHardcodedMapConfig() {
        // The layer is recreated when it is missing or has no map service. Otherwise the stored
        // layer is kept and reused for the selections.
        var existingMapLayer = ConfigData.queryMapLayer(false, inspectionMapLayerId)
        if (existingMapLayer == null || existingMapLayer.mapService == null) {
            val service = MapService()
            with(service)
            {
                description = "Inspection Map Service"
                // The service gets empty URLs and credentials, and the layer below is marked
                // offline.
                restUrl = ""
                mobileUrl = ""
                userName = ""
                password = ""
                id = mapServiceId
                version = 0
                isActive = true
            }
            MapServiceTable.TABLE.insert(false, service)

            //add map layer
            val layer = MapLayer.create()
            with(layer) {
                id = inspectionMapLayerId
                version = 0
                // Links the layer to the service inserted just above through the shared
                // mapServiceId.
                setMapServiceId(InspectionConfigurations.mapServiceId)
                label = getText(R.string.inspection)
                featureType = "WorkOrderDetail"
                layerIndex = 0
                layerType = "Overlay"
                identityColumn = "objectid"
                sortOrder = 4
                isViewable = true
                isWorkOrderAsset = true
                isOnline = false
            }
            // Reassigned so the selections below point at the freshly built layer rather than the
            // null or incomplete one.
            existingMapLayer = layer
            MapLayerTable.TABLE.insert(false, layer)
        }

        // Adds a selection only for modules that have none pointing at the inspection layer, so
        // repeated calls add nothing. Example: modules [5, 9], where 5 already selects layer 201,
        // gives one new selection for module 9.
        classificationModules.forEach { moduleId ->
            //add layer selection
            val list = ConfigData.queryModuleMapLayerSelections(false, moduleId)
            // The existence check compares each selection's layer against the inspection layer.
            val existingMapLayerSelection = list.filter { mapLayerSelection -> mapLayerSelection.mapLayer?.id == inspectionMapLayerId }
            // A non-empty filter result means the module already shows the inspection layer, so it
            // is skipped.
            if (existingMapLayerSelection.isEmpty()) {
                val selection = MapLayerSelection()
                with(selection)
                {
                    // Each new selection takes the next sequence value, so ids stay distinct
                    // across modules and across processes.
                    id = Sequence.getNextVal()
                    version = 0
                    isActive = true
                    description = getText(R.string.inspection)
                    applicationId = moduleId
                    mapLayer = existingMapLayer
                    isSelected = true
                    isSearchable = true
                    isSearchSelected = false
                    isChildAsset = false
                    downloadInterval = 0
                    extent = null
                    recorderType = "Default"
                }
                MapLayerSelectionTable.TABLE.insert(false, selection)
            }
        }
    }

    /**
     * Removes layers returned for the label "Inspection" when their id is not inspectionMapLayerId
     * and their type is "Overlay". Example: a layer 57 of type "Overlay" is deleted together with
     * every selection whose map layer id is 57, while layer 201 is kept.
     */
    private fun deleteServerMapConfigsIfAny() {
        val layerReceivedFromUnityServer = CommonUtil.findMapLayerByLabel("Inspection")
        layerReceivedFromUnityServer.filter { mapLayer ->
            mapLayer.id != InspectionConfigurations.inspectionMapLayerId && mapLayer.layerType == "Overlay"
        }.forEach { mapLayer ->
            MapLayerTable.TABLE.deleteSingleItem(false, "${MapLayerTable.MapLayerColumn._ID} = ?", arrayOf(mapLayer.id.toString()))
            // Selections are removed by map layer id, so no selection keeps pointing at the
            // deleted layer.
            MapLayerSelectionTable.TABLE.delete(false, "${MapLayerSelectionTable.MapLayerSelectionColumn.MAPLAYER_ID} = ?", arrayOf(mapLayer.id.toString()))
            LogUtils.i("Deleted server map configs ${mapLayer.id} - ${mapLayer.label}")
        }
    }
}
