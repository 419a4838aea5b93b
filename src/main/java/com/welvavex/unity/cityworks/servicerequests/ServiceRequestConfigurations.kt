/*
 * Seeds the local configuration database with the built-in Cityworks service request setup and
 * keeps it in step with service request templates. insertServiceRequestDomainItemClassification
 * runs once, guarded by a lookup for an existing negative-id CWSR classification. In order, it
 * writes the parent form and its attributes, the actions and role, the parent and child
 * classifications, the child form and type, the module link, the map service and layer, and the
 * parent work order type. insertMapConfig can re-run the map part alone.
 * insertDisplayGroupAndAttributes builds per-template form attributes, crew relationships and
 * universal custom fields in lists, bulk-inserts them, then clears two ConfigData caches.
 */
package com.welvavex.unity.cityworks.servicerequests

import com.welvavex.cityworks.api.models.CWFieldBase
import com.welvavex.cityworks.api.models.crew.EmployeeBase
import com.welvavex.common.db.DbUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.common.CommonConfigSync
import com.welvavex.unity.cityworks.common.UniversalCustomFieldsConfig
import com.welvavex.unity.cityworks.costs.CostsConfig
import com.welvavex.unity.cityworks.servicerequests.filtersortandcardconfig.ServiceRequestCardConfig
import com.welvavex.unity.cityworks.servicerequests.filtersortandcardconfig.ServiceRequestChildFilterConfig
import com.welvavex.unity.cityworks.servicerequests.filtersortandcardconfig.ServiceRequestChildSortConfig
import com.welvavex.unity.cityworks.servicerequests.filtersortandcardconfig.ServiceRequestFilterConfig
import com.welvavex.unity.cityworks.servicerequests.filtersortandcardconfig.ServiceRequestSortConfig
import com.welvavex.unity.cityworks.sql.config.CWServiceRequestTemplate
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.ActionData
import com.welvavex.unity.db.config.AttributeDisplayGroupData
import com.welvavex.unity.db.config.FormDefinitionData
import com.welvavex.unity.db.config.ModuleWorkOrderTypeData
import com.welvavex.unity.db.config.WorkOrderTypeData
import com.welvavex.unity.db.config.sql.ActionTable
import com.welvavex.unity.db.config.sql.AttributeDisplayGroupTable
import com.welvavex.unity.db.config.sql.FormDefinitionTable
import com.welvavex.unity.db.config.sql.MapLayerSelectionTable
import com.welvavex.unity.db.config.sql.MapLayerTable
import com.welvavex.unity.db.config.sql.MapServiceTable
import com.welvavex.unity.db.config.sql.ModuleWorkOrderTypeTable
import com.welvavex.unity.db.config.sql.RelationshipTable
import com.welvavex.unity.db.config.sql.WorkOrderTypeTable
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.common.DomainItemClassificationAction
import com.welvavex.unity.model.common.DomainItemClassificationRole
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.common.MapLayerSelection
import com.welvavex.unity.model.common.MapService
import com.welvavex.unity.model.common.Module_DomainItemClassification
import com.welvavex.unity.db.config.RelationshipData
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText

object ServiceRequestConfigurations {
    /**
     * Fixed keys under which the built-in rows are written and cross-referenced. Forms point at
     * the map layer id, types point at form and classification ids, and selections point at the
     * layer. The classification, form and type ids are negative, and the one-time guard below
     * matches only negative-id rows.
     */
    @JvmStatic
    var serviceRequestMapLayerId: Long = 301
    var serviceRequestMapServiceId: Long = 300
    val startStatusId = 101.toLong()
    /**
     * Application ids of modules linked to the service request classification. Only
     * configureMapLayerPrerequisites assigns it, and only when the CWSR classification is in the
     * short-code cache.
     */
    var classificationModules = listOf<Long>()
    var serviceRequestDomainTypeId: Long = -513
    var serviceRequestClassificationId: Long = -500
    var serviceRequestClassificationFormDefinitionId: Long = -501
    var serviceRequestChildClassificationId: Long = -510
    var serviceRequestChildFormDefinitionId: Long = -511
    var serviceRequestChildDomainItemTypeId: Long = -512

    /**
     * Builds the whole service request configuration for the Cityworks module on the first call;
     * later calls find the CWSR classification and write nothing. userId is used only as the third
     * argument of the module work order type row.
     */
    fun insertServiceRequestDomainItemClassification(userId: Long) {
        val module = CityworksConfig.findCityworksModule()
        // With no Cityworks module found, rows that reference the module are written with
        // applicationId -1.
        val applicationId = module?.id ?: -1
        // Only a CWSR row with a negative id counts as already installed, so a CWSR classification
        // with a positive id does not stop the insert.
        val oldCityworksClassification = DomainItemClassification.TABLE.querySingleItem(false, "shortCode = ? AND id < 0 ", arrayOf("CWSR"))

        if (oldCityworksClassification == null) {
            LogUtils.i("Inserting Cityworks serviceRequest classification and related config")

            // The form definition already names serviceRequestMapLayerId here, before that layer
            // exists. insertHardcodedMapConfig later writes the same layer id back onto the cached
            // copy of this form.
            insertFormAndAttributeDefinitionForServiceRequestDomainItemType()

            // Action ids come from the sequence, and the classification-action links below reuse
            // these ids. Both actions must therefore be built before the links.
            val viewOnMapAction = ActionData(
                Sequence.getNextVal(),
                "VIEW ON MAP",
                -1,
                false,
                null,
                "VIEW ON MAP",
                12
            )
            val createDomainItemAction = ActionData(
                Sequence.getNextVal(),
                "CREATE_DOMAIN_ITEM",
                -1,
                false,
                null,
                "CREATE_DOMAIN_ITEM",
                4
            )
            ActionTable.TABLE.bulkInsert(
                false,
                listOf(viewOnMapAction, createDomainItemAction)
            )
            // Both default actions are attached to the parent classification id, not the child
            // one.
            val domainItemClassificationDefaultAction1 =
                DomainItemClassificationAction(
                    serviceRequestClassificationId,
                    viewOnMapAction.id
                )
            val domainItemClassificationDefaultAction2 =
                DomainItemClassificationAction(
                    serviceRequestClassificationId,
                    createDomainItemAction.id
                )
            DomainItemClassificationAction.TABLE.bulkInsert(
                false,
                listOf(
                    domainItemClassificationDefaultAction1,
                    domainItemClassificationDefaultAction2
                )
            )
            val domainItemClassificationRole = DomainItemClassificationRole(
                serviceRequestClassificationId,
                "ROLE_CW_CONNECTOR",
                null
            )
            DomainItemClassificationRole.TABLE.insert(false, domainItemClassificationRole)

            // The parent classification uses the CWSR short code that the guard above searches
            // for. Its form is the one inserted at the start of this method.
            val domainItemClassification = DomainItemClassification(
                serviceRequestClassificationId,
                "Service Requests",
                serviceRequestClassificationFormDefinitionId,
                true,
                null,
                null,
                DomainItemClassification.ShortCodes.CWSR.name,
                null,
                null
            )
            // The child classification gets its own form definition id and the short code "WOC";
            // it is created in the same bulk insert as the parent.
            val domainItemChildClassification = DomainItemClassification(
                serviceRequestChildClassificationId,
                "Service Request Child",
                serviceRequestChildFormDefinitionId,
                false,
                null,
                null,
                "WOC",
                null,
                null
            )
            DomainItemClassification.TABLE.bulkInsert(
                false,
                listOf(domainItemClassification, domainItemChildClassification)
            )

            // Creates the child form, its attributes and its work order type, linked to the child
            // classification inserted just above.
            insertServiceRequestChildDomainItemType(domainItemChildClassification.id)

            // This link is inserted before insertHardcodedMapConfig. That method queries the
            // modules linked to serviceRequestClassificationId, so this module receives a map
            // layer selection on the first run.
            val applicationClassification = Module_DomainItemClassification().also {
                it.applicationId = applicationId
                it.domainItemClassificationId = domainItemClassification.id
                it.sortOrder = 0
            }
            Module_DomainItemClassification.TABLE.insert(false, applicationClassification)

            insertHardcodedMapConfig()

            // The parent work order type ties serviceRequestDomainTypeId to the parent form and
            // classification. The module row below then enables this type for the module.
            val workOrderType = WorkOrderTypeData(
                serviceRequestDomainTypeId,
                "Cityworks serviceRequest type",
                -1,
                -1,
                null,
                serviceRequestClassificationFormDefinitionId,
                serviceRequestClassificationId,
                null
            )
            WorkOrderTypeTable.TABLE.insert(false, workOrderType)

            val applicationDomainItemTypes = ArrayList<ModuleWorkOrderTypeData>()
            val applicationDomainItemType = ModuleWorkOrderTypeData(
                applicationId,
                serviceRequestDomainTypeId,
                userId,
                true
            )
            applicationDomainItemTypes.add(applicationDomainItemType)
            ModuleWorkOrderTypeTable.TABLE.bulkInsert(false, applicationDomainItemTypes)
        }
    }

    /**
     * Writes the parent service request form together with one "General" display group holding
     * five attributes. Every attribute uses serviceRequestClassificationFormDefinitionId and the
     * group's sequence-generated id.
     */
    private fun insertFormAndAttributeDefinitionForServiceRequestDomainItemType() {
        val mapConfig = null

        // Card, sort and filter settings come from the ServiceRequest*Config objects. The child
        // form below passes null for the card config.
        val formDefinitionData = FormDefinitionData(serviceRequestClassificationFormDefinitionId,
            "CserviceRequest Form",
            serviceRequestMapLayerId,
            null,
            mapConfig,
            false,
            null,
            "CserviceRequest Form",
            false,
            null,
            null,
            ServiceRequestCardConfig.config,
            ServiceRequestSortConfig.config,
            ServiceRequestFilterConfig.config,
            null,
            false,
            null,
            null,
            null,
            false,
            null,
            0)

        FormDefinitionTable.TABLE.insert(false, formDefinitionData)

        // The group id is taken from the sequence before the attributes are built, because each
        // attribute stores generalGroup.id.
        val generalGroup = AttributeDisplayGroupData(Sequence.getNextVal(), "General", 0, serviceRequestClassificationFormDefinitionId)

        val statusAttribute = CityworksConfig.createAttributeDefinition(Sequence.getNextVal(), "status", "status", 0, getText(R.string.cityworks_status), "", "city_works_service_request_status", null,
            10, false, true, true, false, FieldType.CODED_VALUE.name, false, false, serviceRequestClassificationFormDefinitionId, generalGroup.id, null, false, null)

        val priorityAttribute = CityworksConfig.createAttributeDefinition(Sequence.getNextVal(), "priority", "priority", 3, getText(R.string.cityworks_priority), null, "cw_ct_apriorit", null,
            10, false, true, true, false, FieldType.CODED_VALUE.name, false, false, serviceRequestClassificationFormDefinitionId, generalGroup.id, null, false, null)

        val description  = CityworksConfig.createAttributeDefinition(Sequence.getNextVal(), "workOrderType", getText(R.string.labor_description), 4, getText(R.string.labor_description), "1", "work_order_type",
            null, 0, false, false, false, false, FieldType.FieldTypeInteger.name, false, false, serviceRequestClassificationFormDefinitionId, generalGroup.id, null, false, null)

        val serviceRequestName = getText(R.string.cityworks_service_request_name)
        val serviceRequestNameAttribute = CityworksConfig.createAttributeDefinition(Sequence.getNextVal(), "requestId", serviceRequestName, 5, serviceRequestName, null, null,
            null, 0, false, false, false, false, FieldType.FieldTypeInteger.toString(), false, false, serviceRequestClassificationFormDefinitionId, generalGroup.id, null, false, null)

        val prjCompletedDateAttribute = CityworksConfig.createAttributeDefinition(Sequence.getNextVal(), "prjCompleteDate", getText(R.string.cityworks_projected_complete_date), 2, getText(R.string.cityworks_projected_complete_date),
            "now", null, null, 30, false, true, true, false, FieldType.FieldTypeDate.name, false, false, serviceRequestClassificationFormDefinitionId, generalGroup.id, null, false, null)


        // The group is inserted before its attributes so that the rows referencing generalGroup.id
        // are written after that group.
        listOf(statusAttribute, priorityAttribute, description, prjCompletedDateAttribute, serviceRequestNameAttribute).also { generalAttributes ->
            AttributeDisplayGroupTable.TABLE.insert(false, generalGroup)
            AttributeDefinition.TABLE.bulkInsert(false, generalAttributes)
        }
    }

    /**
     * Writes the child form and one "General" group with geometry, displayName and displayType
     * attributes. Only insertServiceRequestChildDomainItemType calls it.
     */
    private fun insertFormAndAttributeDefinitionForChildDomainItemType() {
        val mapConfig = null

        val formDefinitionData =
            FormDefinitionData(
                serviceRequestChildFormDefinitionId,
                "serviceRequest Child Form",
                serviceRequestMapLayerId,
                null,
                mapConfig,
                false,
                null,
                "serviceRequest Child Form",
                false,
                null,
                null,
                null,
                ServiceRequestChildSortConfig.config,
                ServiceRequestChildFilterConfig.config,
                null,
                false,
                null,
                null,
                null,
                false,
                null,
                0
            )

        FormDefinitionTable.TABLE.insert(false, formDefinitionData)

        // The group and its three attributes are inserted inside this block, so the attributes can
        // use generalGroup.id while the group is in scope.
        AttributeDisplayGroupData(Sequence.getNextVal(), "General", 0, serviceRequestChildFormDefinitionId).also { generalGroup ->

            val geometryAttribute =
                CityworksConfig.createAttributeDefinition(
                    Sequence.getNextVal(),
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
                    serviceRequestChildFormDefinitionId,
                    generalGroup.id,
                    null,
                    false,
                    null
                )

            val displayNameAttribute =
                CityworksConfig.createAttributeDefinition(
                    Sequence.getNextVal(),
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
                    serviceRequestChildFormDefinitionId,
                    generalGroup.id,
                    null,
                    false,
                    null
                )

            val displayTypeAttribute =
                CityworksConfig.createAttributeDefinition(
                    Sequence.getNextVal(),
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
                    serviceRequestChildFormDefinitionId,
                    generalGroup.id,
                    null,
                    false,
                    null
                )

            val generalAttributes =
                listOf(geometryAttribute, displayNameAttribute, displayTypeAttribute)
            AttributeDisplayGroupTable.TABLE.insert(false, generalGroup)
            AttributeDefinition.TABLE.bulkInsert(false, generalAttributes)
        }
    }

    /**
     * Inserts the child form first and then a work order type that points at
     * serviceRequestChildFormDefinitionId and the given classification id.
     */
    private fun insertServiceRequestChildDomainItemType(classificationId: Long) {
        insertFormAndAttributeDefinitionForChildDomainItemType()
        val serviceRequestTypeData = WorkOrderTypeData(
            serviceRequestChildDomainItemTypeId,
            "ServiceRequestChildDomainItemType",
            -1,
            -1,
            null,
            serviceRequestChildFormDefinitionId,
            classificationId,
            null
        )
        WorkOrderTypeTable.TABLE.insert(false, serviceRequestTypeData)
    }

    // hardcoded map config
    private fun insertHardcodedMapConfig() {
        // This is a var so that a newly created layer can replace it. The selections built below
        // then reference that layer object.
        var existingMapLayer = ConfigData.queryMapLayer(false, serviceRequestMapLayerId)
        val moduleList =
            ConfigData.queryModuleDomainItemClassifications(false, serviceRequestClassificationId)
        // The module list is computed here from the query rather than read from the
        // classificationModules field.
        val classificationModules = moduleList.map { it.applicationId }

        // A layer that exists but has no map service is handled like a missing layer: both the
        // service and the layer are inserted again under their fixed ids.
        if (existingMapLayer == null || existingMapLayer.mapService == null) {
            with(MapService()) {
                description = "Service Request Map Service"
                restUrl = ""
                mobileUrl = ""
                userName = ""
                password = ""
                id = serviceRequestMapServiceId
                version = 0
                isActive = true
                MapServiceTable.TABLE.insert(false, this)
            }

            with(MapLayer.create()) {
                id = serviceRequestMapLayerId
                version = 0
                setMapServiceId(serviceRequestMapServiceId)
                label = getText(R.string.cityworks_service_request_name)
                featureType = "WorkOrderDetail"
                layerIndex = 0
                layerType = "Overlay"
                identityColumn = "objectid"
                sortOrder = 4
                isViewable = true
                isWorkOrderAsset = true
                isOnline = false

                MapLayerTable.TABLE.insert(false, this)
                existingMapLayer = this
            }

            // Runs only if the parent form is present in the ConfigData.formDefinitions cache. The
            // whole form row is rebuilt from the cached object with MAPLAYER_ID set, then written
            // back by its id.
            ConfigData.formDefinitions[serviceRequestClassificationFormDefinitionId]?.let { fd ->
                val fdContentValues = FormDefinitionTable.TABLE.setItem(fd).also {
                    DbUtils.put(
                        it,
                        FormDefinitionTable.FormDefinitionColumn.MAPLAYER_ID,
                        serviceRequestMapLayerId
                    )
                }
                FormDefinitionTable.TABLE.updateSingleItem(
                    false,
                    "${FormDefinitionTable.FormDefinitionColumn._ID} = ?",
                    arrayOf(fd.id.toString()),
                    fdContentValues
                )
            }
        }

        // Example: with modules 7 and 9 linked, where 7 already has a selection on layer 301 and 9
        // has none, only module 9 gets a new selection row.
        classificationModules.forEach { applicationId ->
            val list = ConfigData.queryModuleMapLayerSelections(false, applicationId)
            val existingMapLayerSelection = list.filter {
                it.mapLayer?.id == serviceRequestMapLayerId
            }

            if (existingMapLayerSelection.isEmpty()) {
                with(MapLayerSelection()) {
                    // Each module lacking a selection gets its own id from the sequence, so ids
                    // stay distinct across modules, calls and restarts. The filter above finds a
                    // module's existing selection by its map layer.
                    id = Sequence.getNextVal()
                    version = 0
                    isActive = true
                    description = getText(R.string.cityworks_service_request_name)
                    this.applicationId = applicationId
                    this.mapLayer = existingMapLayer
                    isSelected = true
                    isSearchable = true
                    isSearchSelected = false
                    isChildAsset = false
                    downloadInterval = 0
                    extent = null
                    recorderType = "Default"
                    MapLayerSelectionTable.TABLE.insert(false, this)
                }
            }
        }
    }

    /**
     * Refreshes the module list and then re-runs the map setup, so the map service, layer and
     * selections can be rebuilt without the one-time classification insert.
     */
    fun insertMapConfig() {
        configureMapLayerPrerequisites()

        insertHardcodedMapConfig()
    }

    /**
     * Reloads classificationModules from the database, but only when the CWSR classification is in
     * the short-code cache. Otherwise the field keeps its previous value.
     */
    private fun configureMapLayerPrerequisites() {
        // valid serviceRequest module locations
        DomainItemClassification.domainItemClassificationByShortCodeCache[DomainItemClassification.ShortCodes.CWSR]?.let {
            val moduleList =
                ConfigData.queryModuleDomainItemClassifications(false, serviceRequestClassificationId)
            classificationModules = moduleList.map { it.applicationId }
        }
    }

    /**
     * For each template, builds or reuses the form's attributes and replaces the form's universal
     * custom field attributes. All new rows go into three lists that are bulk-inserted after the
     * loop.
     */
    fun insertDisplayGroupAndAttributes(templateBases: List<CWServiceRequestTemplate>, crewEmployees: Map<Int, List<EmployeeBase>>, isEmptyAccountDomains: Boolean, universalCustomFieldList: List<CWFieldBase>) {
        val displayGroups = ArrayList<AttributeDisplayGroupData>()
        val attributes = ArrayList<AttributeDefinition>()
        val relationships = ArrayList<RelationshipData>()
        templateBases.forEach { templateBase ->
            val formDefinitionId = templateBase.workOrderTypeId
            // Attributes are generated only when the form lacks at least one standard service
            // request column. Otherwise the stored attributes are reused just to build crew
            // relationships.
            if (!isFormAttributeExists(formDefinitionId)) {
                val displayGroupsAndAttributes =
                    ServiceRequestAttributeDefinitions.createDisplayGroupsAndAttributes(
                        formDefinitionId,
                        templateBase.priority,
                        displayGroups
                    )
                displayGroupsAndAttributes.forEach { (displayGroup, groupAttributes) ->
                    if (displayGroup.description == getText(R.string.costs)) {
                        relationships.addAll(
                            CommonConfigSync.createCrewRelationShip(
                                groupAttributes,
                                crewEmployees
                            )
                        )

                        if (isEmptyAccountDomains) {
                            CostsConfig.disableAccountAttribute(groupAttributes)
                        }
                    }
                    displayGroups.add(displayGroup)
                    attributes.addAll(groupAttributes)
                }
            } else {
                // For a form that is already complete, crew relationships are built from every
                // stored attribute of the form, not just a costs group.
                val attributeDefinitions = ConfigData.getAttributeDefinitions(formDefinitionId)
                val formAttributes = attributeDefinitions.toList()
                relationships.addAll(
                    CommonConfigSync.createCrewRelationShip(
                        formAttributes,
                        crewEmployees
                    )
                )
            }

            // Removes the form's stored custom field attributes before the replacements are
            // queued. The new ones are inserted after the loop, so this delete never touches them.
            deleteLocalUniversalCustomFieldAttributes(formDefinitionId)

            // Only custom fields whose tableName is "REQUEST" apply to service requests. An empty
            // result is still passed to the builder.
            val serviceRequestUniversalCustomFieldList = universalCustomFieldList.filter { it.tableName == "REQUEST" }
            val universalCustomFieldsGroupsAndAttributes = UniversalCustomFieldsConfig.createDisplayGroupAndAttributes(
                serviceRequestUniversalCustomFieldList,
                formDefinitionId,
                ServiceRequestAttributeDefinitions.ServiceRequestDisplayGroupSortOrder.UniversalCustomField.position
            )
            universalCustomFieldsGroupsAndAttributes.forEach { (displayGroup, groupAttributes) ->
                displayGroups.add(displayGroup)
                attributes.addAll(groupAttributes)
            }
        }

        // Applied to the combined relationship list from every template before that list is
        // bulk-inserted.
        CostsConfig.removeCostRelatedExistingRelationships(relationships)

        //bulk insert associated objects
        AttributeDisplayGroupTable.TABLE.bulkInsert(false, displayGroups)
        // The groups are inserted before the attributes that reference them, and the relationships
        // are inserted last.
        AttributeDefinition.TABLE.bulkInsert(false, attributes)
        RelationshipTable.TABLE.bulkInsert(false, relationships)

        //cleanup
        ConfigData.domainValues.clear()
        ConfigData.formDefinitionAttributeDefinitions.clear()
    }

    /**
     * True when every column returned by getServiceRequestAllAttributes appears among the form's
     * attribute column names. Example: a form with status, priority and requestId fails if
     * prjCompleteDate is also required. An empty required list always gives true.
     */
    private fun isFormAttributeExists(formDefinitionId: Long): Boolean {
        val attributeDefinitionMap = ConfigData.queryAttributeDefinitionsForFormDefinition(formDefinitionId)
        val attributeColumns = ServiceRequestDomainItemUtil.getServiceRequestAllAttributes()
        val columnNames = attributeDefinitionMap.map { it.columnName }
        return columnNames.containsAll(attributeColumns)
    }

    /**
     * Deletes the form's attributes that are neither standard service request columns nor start
     * with "ob_".
     */
    private fun deleteLocalUniversalCustomFieldAttributes(formDefinitionId: Long) {
        //Get local attributes and create hash map
        val formAttributes = AttributeDefinition.findMapByFormDefinitionId(false, formDefinitionId)?.values?.associateBy { it.columnName }

        //Get all general attributes
        val generalAttributes = ServiceRequestDomainItemUtil.getServiceRequestAllAttributes()

        //Get all local universal custom fields attribute to delete
        val localUfcAttributesIds = formAttributes?.filterKeys {
            // Example: with stored columns status, ob_asset and udf1, and status among the
            // standard columns, only the udf1 attribute id is kept for deletion.
            !it.startsWith("ob_") && !generalAttributes.contains(it)
        }?.values?.mapNotNull { it.id }
        // If no attribute map is found for the form, null is passed as the id list.
        ConfigData.deleteAttributeDefinitionByIds(false, localUfcAttributesIds, formDefinitionId)
    }
}
