/*
 * Downloads module, entity-type, inspection-template, status, priority, project, employee-relate,
 * crew-cost and code-type data through CityworksAPI, and turns the results into local table rows,
 * DomainValue and CategoryValue records and a few preference entries. downloadCityworksConfig
 * reads the designer preferences once, keeps a filtered list and passes it to the status helpers.
 * Those helpers store the matching start and complete statuses as JSON preferences and return the
 * lists that become domain values. Priority codes go through getCategoryValue, which also refills
 * the one Category object it is given on every call. Several sets are deleted by domain name
 * before insert, so a repeat sync replaces those rows.
 */
package com.welvavex.unity.cityworks.common

import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.models.CWFieldBase
import com.welvavex.cityworks.api.models.CategoryCustField
import com.welvavex.cityworks.api.models.CodeDesc
import com.welvavex.cityworks.api.models.InspTempEntityBase
import com.welvavex.cityworks.api.models.InspTemplateBase
import com.welvavex.cityworks.api.models.PreferenceDomain
import com.welvavex.cityworks.api.models.ProblemLeafBase
import com.welvavex.cityworks.api.models.ProjectNameDescription
import com.welvavex.cityworks.api.models.crew.EmployeeBase
import com.welvavex.cityworks.api.models.crew.EquipmentBase
import com.welvavex.cityworks.api.models.crew.MaterialBase
import com.welvavex.cityworks.api.models.entity.Configuration
import com.welvavex.cityworks.api.models.entity.EntityConfiguration
import com.welvavex.cityworks.api.models.entity.PWEntity
import com.welvavex.cityworks.api.models.entity.PWModule
import com.welvavex.cityworks.api.models.relates.ByTableName
import com.welvavex.cityworks.api.models.relates.RelEmpToField
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.costs.CostsConfig
import com.welvavex.unity.cityworks.costs.relationships.CrewEmployeeRelationship
import com.welvavex.unity.cityworks.costs.relationships.CrewEquipmentRelationship
import com.welvavex.unity.cityworks.costs.relationships.CrewMaterialRelationship
import com.welvavex.unity.cityworks.inspections.InspectionTemplatesSync
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestTemplateSync
import com.welvavex.unity.cityworks.sql.config.CWEntity
import com.welvavex.unity.cityworks.sql.config.CWInspectionTemplateEntityType
import com.welvavex.unity.cityworks.sql.config.CWModule
import com.welvavex.unity.cityworks.workorders.WorkOrderConfigurations
import com.welvavex.unity.db.config.RelationshipData
import com.welvavex.unity.db.config.sql.DomainValueTable
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.Category
import com.welvavex.unity.model.forms.CategoryValue
import com.welvavex.unity.model.forms.DomainValue
import com.welvavex.unity.model.work.Sequence
import kotlinx.serialization.json.Json

/**
 * Pulls Cityworks configuration into the local tables and preferences. Every fetch falls back to
 * an empty list when its result holds no value, so a failed call yields an empty list rather
 * than an exception, and the sync continues with less data.
 */
object CommonConfigSync {

    /**
     * Runs a chain of dependent fetches: groups give module ids, modules give entity types,
     * distinct entity codes give configurations and inspection templates, and template ids give
     * template-to-entity links. All three table inserts happen at the end, after every fetch has
     * returned. An empty result at any step leaves each later step with empty input rather than
     * stopping the method.
     */
    suspend fun downloadAssetGroupsAndEntityTypes(cityworksAPI: CityworksAPI) {

        LogUtils.i("Entity Groups")
        LogUtils.i("-----")
        val entityGroupsResult = cityworksAPI.fetchEntityGroups()
        // A group with a null module still becomes a CWModule row, but mapNotNull drops it from
        // the module list sent to fetchEntityTypes.
        val groups = entityGroupsResult.value ?: emptyList<PWModule>()

        val cwModules = groups.map {
            CWModule().apply {
                this.cwModule = it.module
                this.cwModuleName = it.moduleName
            }
        }

        LogUtils.i("")
        LogUtils.i("EntityTypes By Modules")
        LogUtils.i("-----")
        val entityTypesResult = cityworksAPI.fetchEntityTypes(groups.mapNotNull { it.module })

        val entityTypes = entityTypesResult.value ?: emptyList<PWEntity>()

        LogUtils.i("")
        LogUtils.i("EntityConfiguration By EntityTypes")
        LogUtils.i("-----")

        // The toSet pass removes repeated codes before the configuration request, so two entity
        // types sharing code "X" send "X" once.
        val distinctEntityTypes = entityTypes.mapNotNull { it.code }.toSet().toList()
        val response =
            cityworksAPI.fetchConfiguration(Configuration(entityTypes = distinctEntityTypes))
        val entityConfiguration =
            response.value ?: emptyList<EntityConfiguration>()
        // Maps entity type code to its uid field name, used when the CWEntity rows are built
        // below.
        val entityTypeToEntityUidFiledMap =
            convertConfigurationToEntityUidFields(entityConfiguration)

        LogUtils.i("")
        LogUtils.i("Inspection Template")
        LogUtils.i("-----")
        val inspectionTemplateResult =
            cityworksAPI.fetchInspectionTemplatesByEntityTypes(entityTypes.mapNotNull { it.code })
        val inspectionTemplates =
            inspectionTemplateResult.value ?: emptyList<InspTemplateBase>()

        val baseTemplateList = inspectionTemplateResult.value
            ?: emptyList<InspTemplateBase>()

        // Templates with a null id are skipped, so their entity links are never requested.
        val inspectionTemplateIds = baseTemplateList.mapNotNull { it.inspTemplateId }

        val inspectionTemplatesEntityTypes =
            cityworksAPI.fetchInspectionTemplatesEntityTypes(inspectionTemplateIds)

        val inspTemplateEntityList: List<InspTempEntityBase> =
            inspectionTemplatesEntityTypes.value
                ?: emptyList<InspTempEntityBase>()

        // Builds one row per template/entity link. The QA model is found by a linear search over
        // the fetched templates and stored as its enum ordinal, or null when no template has that
        // id or it has no QA model.
        val insertableInspectionTemplateEntityTypes = inspTemplateEntityList.map {
            CWInspectionTemplateEntityType().apply {
                this.entityType = it.applyToEntity
                this.inspTemplateId = it.inspTemplateId
                this.templateQAModel = inspectionTemplates.firstOrNull { tel ->
                    tel.inspTemplateId == it.inspTemplateId
                }?.qAModel?.ordinal
            }
        }

        val insertableCWEntityTypes = entityTypes.map {
            CWEntity().apply {
                this.module = it.module
                // A null table type is stored as 0.
                this.entityTableType = it.entityTableType?.ordinal ?: 0
                this.description = it.description
                this.code = it.code
                // The uid field is an empty string when the entity code is null or no
                // configuration row supplied a field for it.
                this.entityUidField =
                    it.code?.let { code -> entityTypeToEntityUidFiledMap[code] } ?: ""
            }
        }

        CWModule.TABLE.bulkInsert(false, cwModules)
        CWEntity.TABLE.bulkInsert(false, insertableCWEntityTypes)
        CWInspectionTemplateEntityType.TABLE.bulkInsert(
            false,
            insertableInspectionTemplateEntityTypes
        )
    }

    /**
     * distinctBy keeps only the first configuration for each entity type, and the pair survives
     * only if that first entry has both fields. Example: [(A, null), (A, "UID"), (B, "BID")] keeps
     * A's first entry, drops it for its null field and yields {B: "BID"}, so A ends with no uid
     * field.
     */
    private fun convertConfigurationToEntityUidFields(entityConfigurations: List<EntityConfiguration>): Map<String, String> {
        return entityConfigurations.distinctBy { it.entityType }.mapNotNull {
            if (it.entityType != null && it.entityUidField != null) {
                Pair(it.entityType!!, it.entityUidField!!)
            } else {
                null
            }
        }.toMap()
    }

    /**
     * Reads designer preferences, downloads five status or priority lists and the project list,
     * then rewrites six domains and the priority category. The status helpers write their start
     * and complete preferences as side effects before any table is touched here.
     */
    suspend fun downloadCityworksConfig(cityworksAPI: CityworksAPI) {
        LogUtils.i("Designer Preferences")
        LogUtils.i("-----")
        val response = cityworksAPI.fetchDesignerPreferences()
        val preferenceList = response.value ?: ArrayList()
        // Only seven preference elements are kept. CWWKID is handled below, and each status helper
        // looks up its own two elements in this filtered list.
        val filteredPreferenceList = preferenceList.filter {
            (it.element in listOf(
                "INSPSTATUS",
                "MOBILECOMPLETESRSTATUS",
                "MOBILECOMPLETEWOSTATUS",
                "WORKORDERSTATUS",
                "MOBILECOMPLETEINSPSTATUS",
                "REQUESTSTATUS",
                "CWWKID"
            ))
        }

        LogUtils.i("")

        // Only CWWKID is acted on here; the other kept elements are left for the status helpers.
        filteredPreferenceList.forEach {
            when (it.element) {
                "CWWKID" -> {
                    // falls back to WKID 102100 (Web Mercator) when the preference is missing or not numeric
                    PrefUtils.getInstance().setLongPref(
                        State.Prefs.pk_cityworks_spatial_reference_id.name,
                        it.defaultValue?.toLongOrNull() ?: 102100L
                    )
                    LogUtils.i("Preference: Spatial Reference = ${it.defaultValue?.toLongOrNull()}")
                }
            }
        }

        LogUtils.i("")
        LogUtils.i("Inspection Status")
        LogUtils.i("-----")

        val inspectionStatusList = downloadInspectionStatus(cityworksAPI, filteredPreferenceList)

        LogUtils.i("")
        LogUtils.i("Inspection Priorities")
        LogUtils.i("-----")

        val inspectionPriorities = downloadInspectionPriorities(cityworksAPI)

        LogUtils.i("")
        LogUtils.i("WorkOrder Status")
        LogUtils.i("------")

        val workOrderStatuses = downloadWorkorderStatus(
            cityworksAPI, filteredPreferenceList
        )

        LogUtils.i("")
        LogUtils.i("WorkOrder Priorities")
        LogUtils.i("------")
        val workOrderPriorities = downloadWorkorderPriorities(cityworksAPI)

        LogUtils.i("")
        LogUtils.i("Service Request Status")
        LogUtils.i("------")
        val serviceRequestStatuses =
            downloadServiceRequestStatus(cityworksAPI, filteredPreferenceList)

        LogUtils.i("")
        LogUtils.i("Project QuickView")
        LogUtils.i("------")
        val projectQuickViewList = downloadProjectsOverView(cityworksAPI)
        LogUtils.i("")

        // Inspection and workorder status codes stay strings. Priority and service request status
        // codes become Long when numeric, otherwise they stay the raw string, so "2" gives 2L and
        // "HIGH" stays "HIGH".
        val inspectionStatusDomainValues = inspectionStatusList.map {
            DomainValue(
                "city_works_inspection_status", it.code, it.description
            )
        }
        // LinkedHashSet keeps the insertion order, inspection priorities first and then workorder
        // priorities.
        val categoryValueList = LinkedHashSet<CategoryValue>()
        // A single Category object is shared by both priority lists. Each getCategoryValue call
        // overwrites its id, and every CategoryValue holds this same reference, so all of them end
        // up pointing at the id assigned by the last call.
        val category = Category()

        val inspectionPriorityDomainValues = inspectionPriorities.map {
            DomainValue(
                "city_works_inspection_priority",
                it.code?.toLongOrNull() ?: it.code, it.description
            ).apply {
                this.categoryValue = getCategoryValue(it, category)
                // categoryValue is non-null here because it was assigned on the line above.
                categoryValueList.add(this.categoryValue!!)
            }
        }
        val workorderStatusDomainValues = workOrderStatuses.map {
            DomainValue(
                "city_works_workorder_status", it.code, it.description
            )
        }
        val workorderPriorityDomainValue = workOrderPriorities.map {
            DomainValue(
                "city_works_workorder_priority",
                (it.code?.toLongOrNull() ?: it.code), it.description
            ).apply {
                this.categoryValue = getCategoryValue(it, category)
                categoryValueList.add(this.categoryValue!!)
            }
        }
        val projectsDomainValues = projectQuickViewList.map {
            DomainValue("cityworks_project", it.projectSid.toString(), it.projectName)
        }
        val serviceRequestStatusDomainValues = serviceRequestStatuses.map {
            DomainValue(
                "city_works_service_request_status",
                it.code?.toLongOrNull() ?: it.code,
                it.description
            )
        }

        // The workorder project attribute is shown only when at least one project came back.
        handleWorkOrderProjectAttributeVisibility(projectsDomainValues.isNotEmpty())

        // Deletes exactly the six domain names built above before inserting them again, so a
        // second sync replaces these values rather than adding a second copy.
        CityworksConfig.deleteDomainValuesByDomainNames(
            arrayOf(
                "city_works_inspection_status",
                "city_works_inspection_priority",
                "city_works_workorder_status",
                "city_works_workorder_priority",
                "cityworks_project",
                "city_works_service_request_status"
            )
        )

        val domainValues =
            inspectionStatusDomainValues + inspectionPriorityDomainValues + workorderStatusDomainValues + workorderPriorityDomainValue + projectsDomainValues + serviceRequestStatusDomainValues
        // All category and category value rows are cleared before the single shared priority
        // category and its values are written.
        CityworksConfig.deleteCategoryAndCategoryValues()
        Category.TABLE.insert(false, category)
        CategoryValue.TABLE.bulkInsert(false, categoryValueList)
        DomainValueTable.TABLE.bulkInsert(false, domainValues)
    }


    /**
     * Refills the shared category on every call, taking a fresh Sequence value each time, so N
     * priorities consume N sequence values. The CategoryValue id and precedence are the numeric
     * code, or 0 when the code is not numeric, which means two non-numeric codes both get id 0.
     * Colours are grouped by code: 7, then 6, then 3 to 5 share one, and 1, 2 and every other
     * value, including 0, share another. Example: code "4" gives id 4, precedence 4 and the 3-to-5
     * colour.
     */
    private fun getCategoryValue(
        it: CodeDesc,
        category: Category
    ): CategoryValue {
        category.id = Sequence.getNextVal()
        category.version = 0
        category.isActive = true
        category.description = "cw_priority"
        category.sortOrder = 1

        val priorityCode = it.code?.toLongOrNull() ?: 0L
        return CategoryValue().apply {
            this.id = priorityCode
            this.version = 0
            this.isActive = true
            this.description = it.description
            this.category = category
            this.colour = when (priorityCode) {
                7L -> "#B3B3B3"
                6L -> "#ff39b54a"
                3L, 4L, 5L -> "#ffe69200"
                1L, 2L -> "#ffbc3800"
                else -> "#ffbc3800"
            }
            this.precedence = priorityCode.toInt()
            this.isHighlight = false
        }
    }

    /**
     * Looks up the projectSid attribute on the workorder classification form. When none is found
     * nothing changes; otherwise only its visibility flag is changed and the row is rewritten by
     * id.
     */
    private fun handleWorkOrderProjectAttributeVisibility(isProjectsAvailable: Boolean) {
        val projectAttribute = AttributeDefinition.findByColumnNameAndFormDefinitionId(
            false,
            "projectSid",
            WorkOrderConfigurations.workorderClassificationFormDefinitionId
        )

        projectAttribute?.let {
            it.isVisibility = isProjectsAvailable
            AttributeDefinition.TABLE.updateSingleItem(
                false,
                "id = ?",
                arrayOf(it.id.toString()),
                AttributeDefinition.TABLE.setItem(it)
            )
        }
    }

    /**
     * Drops CANCEL and CLOSED whatever their case; a null code passes the filter. Sorting is by
     * the code string, so "10" comes before "2". Start and complete statuses are matched to the
     * preference default values by exact, case-sensitive equality. A start match also sets the
     * default of the classification form's status attribute.
     */
    private suspend fun downloadWorkorderStatus(
        cityworksAPI: CityworksAPI,
        filteredPreferenceList: List<PreferenceDomain>
    ): List<CodeDesc> {
        val workorderStatusResult = cityworksAPI.fetchWorkOrderStatuses()
        val allWorkorderStatuses =
            workorderStatusResult.value ?: emptyList<CodeDesc>()

        val statuses =
            allWorkorderStatuses.filter {
                val code = it.code?.uppercase()
                code != "CANCEL" && code != "CLOSED"
            }.sortedBy { it.code }

        statuses.forEach {
            LogUtils.i("${it.code}, ${it.description}")
        }
        LogUtils.i("")

        // These hold JSON only so the warnings after the loop can tell whether any status matched.
        var supportedStartStatusJson: String? = null
        var supportedEndStatusJson: String? = null

        val workOrderCompleteStatus = filteredPreferenceList.find {
            it.element == "MOBILECOMPLETEWOSTATUS"
        }
        val startWorkOrderStatus = filteredPreferenceList.find {
            it.element == "WORKORDERSTATUS"
        }

        statuses.forEach {
            if (startWorkOrderStatus != null && it.code == startWorkOrderStatus.defaultValue) {
                // If more than one status matched, the preference would end up holding the last
                // match.
                supportedStartStatusJson = Json.encodeToString(CodeDesc.serializer(), it)
                PrefUtils.getLocalInstance().setStringPref(
                    State.UserSpecificPrefs.pk_cityworks_wo_start_status.name,
                    supportedStartStatusJson
                )
                LogUtils.i("Cityworks WorkOrder Start Status: ${it.code} (description = '${it.description}')")

                // The form's attributes are reloaded and re-keyed by column name for each matching
                // status. associateBy keeps the last attribute when two share a column name.
                val firstWorkOrderAttrMap =
                    AttributeDefinition.findMapByFormDefinitionId(
                        false,
                        WorkOrderConfigurations.workorderClassificationFormDefinitionId
                    )

                val firstWorkOrderAttrMapColNameKey =
                    firstWorkOrderAttrMap?.values?.associateBy { item -> item.columnName }

                val attributeDefinition =
                    firstWorkOrderAttrMapColNameKey?.get("status")

                if (attributeDefinition != null) {
                    attributeDefinition.defaultValue = it.code
                    AttributeDefinition.TABLE.updateSingleItem(
                        false,
                        "id = ?",
                        arrayOf(attributeDefinition.id.toString()),
                        AttributeDefinition.TABLE.setItem(attributeDefinition)
                    )
                }
            }

            // Start and complete are checked separately, so one status can be stored as both when
            // the two preferences name the same code.
            if (workOrderCompleteStatus != null && it.code == workOrderCompleteStatus.defaultValue) {
                supportedEndStatusJson = Json.encodeToString(CodeDesc.serializer(), it)
                PrefUtils.getLocalInstance().setStringPref(
                    State.UserSpecificPrefs.pk_cityworks_wo_end_status.name,
                    supportedEndStatusJson
                )
                LogUtils.i("Cityworks WorkOrder Complete Status: ${it.code} (description = '${it.description}')")
            }
        }

        if (supportedStartStatusJson == null) {
            LogUtils.e("Warning: Cityworks WorkOrder Start Status not found.")
        }

        if (supportedEndStatusJson == null) {
            LogUtils.e("Warning: Cityworks WorkOrder Complete Status not found.")
        }
        return statuses
    }

    /**
     * Sorts by numeric code, ascending. Non-numeric codes sort with a null key, which comes first,
     * so ["3", "1", "X"] becomes X, 1, 3.
     */
    private suspend fun downloadWorkorderPriorities(cityworksAPI: CityworksAPI): List<CodeDesc> {
        val workorderPriorityResult = cityworksAPI.fetchWorkOrderPriorities()
        val allWorkorderPriorities =
            workorderPriorityResult.value ?: emptyList<CodeDesc>()

        val workOrderPriorities =
            allWorkorderPriorities.sortedBy { it.code?.toLongOrNull() }
        workOrderPriorities.forEach {
            LogUtils.i("${it.code}, ${it.description}")
        }

        return workOrderPriorities
    }

    /**
     * Fetches and orders service request priorities the same way: numeric codes ascending,
     * non-numeric codes first.
     */
    private suspend fun downloadServiceRequestPriorities(cityworksAPI: CityworksAPI): List<CodeDesc> {
        val serviceRequestPriorityResult = cityworksAPI.fetchServiceRequestPriorities()
        val allServiceRequestPriorities =
            serviceRequestPriorityResult.value ?: emptyList<CodeDesc>()

        val serviceRequestPriorities =
            allServiceRequestPriorities.sortedBy { it.code?.toLongOrNull() }
        serviceRequestPriorities.forEach {
            LogUtils.i("${it.code}, ${it.description}")
        }

        return serviceRequestPriorities
    }

    /**
     * Uses the same CANCEL/CLOSED filter and string sort as workorder statuses. The REQUESTSTATUS
     * and MOBILECOMPLETESRSTATUS defaults pick the start and complete statuses, which are stored
     * as JSON in user-specific preferences; no form attribute is changed here.
     */
    private suspend fun downloadServiceRequestStatus(
        cityworksAPI: CityworksAPI,
        filteredPreferenceList: List<PreferenceDomain>
    ): List<CodeDesc> {
        val serviceRequestStatusResult = cityworksAPI.fetchServiceRequestStatuses()
        val allServiceRequestStatus =
            serviceRequestStatusResult.value ?: emptyList<CodeDesc>()

        val serviceRequestStatuses =
            allServiceRequestStatus.filter {
                val code = it.code?.uppercase()
                code != "CANCEL" && code != "CLOSED"
            }.sortedBy { it.code }
        serviceRequestStatuses.forEach {
            LogUtils.i("${it.code}, ${it.description}")
        }
        LogUtils.i("")

        var supportedrequestStartStatusJson: String? = null
        var supportedrequestEndStatusJson: String? = null

        val serviceRequestCompleteStatus = filteredPreferenceList.find {
            it.element == "MOBILECOMPLETESRSTATUS"
        }
        val startServiceRequestStatus = filteredPreferenceList.find {
            it.element == "REQUESTSTATUS"
        }

        serviceRequestStatuses.forEach {
            if (startServiceRequestStatus != null && it.code == startServiceRequestStatus.defaultValue) {
                supportedrequestStartStatusJson = Json.encodeToString(CodeDesc.serializer(), it)
                PrefUtils.getLocalInstance().setStringPref(
                    State.UserSpecificPrefs.pk_cityworks_service_request_start_status.name,
                    supportedrequestStartStatusJson
                )
                LogUtils.i("Cityworks ServiceRequest Start Status: ${it.code} (description = '${it.description}')")
            }

            if (serviceRequestCompleteStatus != null && it.code == serviceRequestCompleteStatus.defaultValue) {
                supportedrequestEndStatusJson = Json.encodeToString(CodeDesc.serializer(), it)
                PrefUtils.getLocalInstance().setStringPref(
                    State.UserSpecificPrefs.pk_cityworks_service_request_complete_status.name,
                    supportedrequestEndStatusJson
                )
                LogUtils.i("Cityworks ServiceRequest Complete Status: ${it.code} (description = '${it.description}')")
            }
        }

        if (supportedrequestStartStatusJson == null) {
            LogUtils.e("Warning: Cityworks Inspection Start Status not found.")
        }

        if (supportedrequestEndStatusJson == null) {
            LogUtils.e("Warning: Cityworks Inspection Complete Status not found.")
        }
        return serviceRequestStatuses
    }

    /**
     * Returns inspection priorities ordered by numeric code, with non-numeric codes first; the
     * caller turns them into domain values and category values.
     */
    private suspend fun downloadInspectionPriorities(cityworksAPI: CityworksAPI): List<CodeDesc> {
        val inspectionPrioritiesResult = cityworksAPI.fetchInspectionPriorities()

        val allInspectionPriorities =
            inspectionPrioritiesResult.value ?: emptyList<CodeDesc>()

        val inspectionPriorities = allInspectionPriorities.sortedBy { it.code?.toLongOrNull() }
        inspectionPriorities.forEach {
            LogUtils.i("${it.code}, ${it.description}")
        }
        return inspectionPriorities
    }

    /**
     * Filters and sorts like the other status helpers. INSPSTATUS and MOBILECOMPLETEINSPSTATUS
     * select the start and complete inspection statuses that are stored in preferences.
     */
    private suspend fun downloadInspectionStatus(
        cityworksAPI: CityworksAPI,
        filteredPreferenceList: List<PreferenceDomain>
    ): List<CodeDesc> {
        val inspectionStatusListResult = cityworksAPI.fetchInspectionStatuses()

        val allInspectionStatusList =
            inspectionStatusListResult.value ?: emptyList<CodeDesc>()

        val inspectionStatuses =
            allInspectionStatusList.filter {
                val code = it.code?.uppercase()
                code != "CANCEL" && code != "CLOSED"
            }.sortedBy { it.code }
        inspectionStatuses.forEach {
            LogUtils.i("${it.code}, ${it.description}")
        }
        LogUtils.i("")

        var supportedStartStatusJson: String? = null
        var supportedEndStatusJson: String? = null

        val inspectionCompleteStatus = filteredPreferenceList.find {
            it.element == "MOBILECOMPLETEINSPSTATUS"
        }
        val startInspectionStatus =
            filteredPreferenceList.find { it.element == "INSPSTATUS" }

        inspectionStatuses.forEach {
            if (startInspectionStatus != null && it.code == startInspectionStatus.defaultValue) {
                supportedStartStatusJson = Json.encodeToString(CodeDesc.serializer(), it)
                PrefUtils.getLocalInstance().setStringPref(
                    State.UserSpecificPrefs.pk_cityworks_insp_start_status.name,
                    supportedStartStatusJson
                )
                LogUtils.i("Cityworks Inspection Start Status: ${it.code} (description = '${it.description}')")
            }

            if (inspectionCompleteStatus != null && it.code == inspectionCompleteStatus.defaultValue) {
                supportedEndStatusJson = Json.encodeToString(CodeDesc.serializer(), it)
                PrefUtils.getLocalInstance().setStringPref(
                    State.UserSpecificPrefs.pk_cityworks_insp_end_status.name,
                    supportedEndStatusJson
                )
                LogUtils.i("Cityworks Inspection Complete Status: ${it.code} (description = '${it.description}')")
            }
        }

        if (supportedStartStatusJson == null) {
            LogUtils.e("Warning: Cityworks Inspection Start Status not found.")
        }

        if (supportedEndStatusJson == null) {
            LogUtils.e("Warning: Cityworks Inspection Complete Status not found.")
        }
        return inspectionStatuses
    }

    /**
     * Returns the project list as fetched, only logging each entry; an absent result becomes an
     * empty list.
     */
    private suspend fun downloadProjectsOverView(cityworksAPI: CityworksAPI): List<ProjectNameDescription> {
        val projectQuickViewResult = cityworksAPI.fetchProjectsOverView(emptyList())
        val projectQuickViewList =
            projectQuickViewResult.value ?: emptyList()
        projectQuickViewList.forEach {
            LogUtils.i("${it.projectSid}, ${it.projectName}")
        }
        return projectQuickViewList
    }

    /**
     * Builds labor, equipment and material relationships in that order. Each kind is built only
     * when both of its attributes, found by column name, are present. The ids are dereferenced
     * with !!, so a matching attribute with a null id throws. Equipment and material maps default
     * to empty when a caller omits them.
     */
    fun createCrewRelationShip(
        costAttributes: List<AttributeDefinition>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>> = emptyMap(),
        crewMaterials: Map<Int, List<MaterialBase>> = emptyMap()
    ): List<RelationshipData> {
        val costRelationShips = arrayListOf<RelationshipData>()
        val laborCrewAttribute = costAttributes.firstOrNull {
            it.columnName == "labor_crew"
        }
        val laborEmployeeAttribute = costAttributes.firstOrNull {
            it.columnName == "labor_employee"
        }
        if (laborCrewAttribute != null && laborEmployeeAttribute != null) {
            costRelationShips.addAll(
                CrewEmployeeRelationship.getRelationships(
                    crewEmployees,
                    laborCrewAttribute.id!!,
                    laborEmployeeAttribute.id!!
                )
            )
        }
        val equipmentCrewAttribute = costAttributes.firstOrNull {
            it.columnName == "equipment_crew"
        }
        val equipmentEquipmentAttribute = costAttributes.firstOrNull {
            it.columnName == "equipment_equipment"
        }
        if (equipmentCrewAttribute != null && equipmentEquipmentAttribute != null) {
            costRelationShips.addAll(
                CrewEquipmentRelationship.getRelationships(
                    crewEquipments,
                    equipmentCrewAttribute.id!!,
                    equipmentEquipmentAttribute.id!!
                )
            )
        }
        val materialCrewAttribute = costAttributes.firstOrNull {
            it.columnName == "material_crew"
        }
        val materialMaterialAttribute = costAttributes.firstOrNull {
            it.columnName == "material_material"
        }
        if (materialCrewAttribute != null && materialMaterialAttribute != null) {
            costRelationShips.addAll(
                CrewMaterialRelationship.getRelationships(
                    crewMaterials,
                    materialCrewAttribute.id!!,
                    materialMaterialAttribute.id!!
                )
            )
        }

        return costRelationShips
    }

    /**
     * Crews are fetched for the given employee, then their employees, equipment and materials,
     * then account domain values. Everything is persisted as cost domain values and workorder crew
     * relationships before the inspection and service request template configs are written. Only
     * the inspection sync receives the real empty-accounts flag.
     */
    suspend fun fetchAndPersistCrewCostAndActivityTemplates(
        cityworksAPI: CityworksAPI,
        employeeSid: Int,
        userId: Long,
        inspectionTemplateList: List<InspTemplateBase> = emptyList<InspTemplateBase>(),
        srTemplateList: List<ProblemLeafBase> = emptyList<ProblemLeafBase>(),
        universalCustomFieldList: List<CWFieldBase>
    ) {
        val crews = CostsConfig.downloadCrews(cityworksAPI, employeeSid)
        val crewEmployees =
            CostsConfig.downloadCrewEmployees(
                cityworksAPI, crews
            )
        val crewEquipments =
            CostsConfig.downloadCrewEquipments(
                cityworksAPI, crews
            )
        val crewMaterials =
            CostsConfig.downloadCrewMaterials(
                cityworksAPI, crews
            )
        val accountDomainValues = CostsConfig.downloadAccountDomainValues(cityworksAPI)
        val isAccountDomainDataEmpty = accountDomainValues.isEmpty()

        CostsConfig.persistCostDomainValues(
            crews,
            crewEmployees,
            crewEquipments,
            crewMaterials,
            accountDomainValues
        )

        WorkOrderConfigurations.insertWorkOrderCrewRelationships(
            crewEmployees,
            crewEquipments,
            crewMaterials,
            accountDomainValues
        )

        InspectionTemplatesSync.insertInspectionTemplateConfigs(
            userId,
            inspectionTemplateList,
            universalCustomFieldList,
            crewEmployees,
            crewEquipments,
            isAccountDomainDataEmpty,
            cityworksAPI
        )

        ServiceRequestTemplateSync.insertServiceRequestTemplateConfigs(
            userId,
            srTemplateList,
            universalCustomFieldList,
            crewEmployees,
            false,
            cityworksAPI
        )
    }

    suspend fun fetchAndPersistEmployeePermissions(
        cityworksAPI: CityworksAPI,
    ) {
        // Existing employee domains are replaced only when the request returns a non-empty result.
        val fieldNames = listOf(
            "SUBMITTO",
            "SUPERVISOR",
            "INITIATEDBY"
        )
        val tableNames = listOf(
            "INSPECTION",
            "WORKORDER",
            "REQUEST"
        )
        // Inactive employees are excluded from the relate request.
        val byTableNameRequest = ByTableName(
            fieldNames = fieldNames,
            includeInactive = false,
            tableNames = tableNames
        )

        val fetchEmployeeRelateResult = cityworksAPI.fetchEmployeeRelatesByTableName(
            byTableName = byTableNameRequest
        )

        // The result must be a success and a non-empty collection. Anything else, including an
        // empty list, falls to the else branch and leaves the stored employee domains untouched.
        if (fetchEmployeeRelateResult.isSuccess &&
            fetchEmployeeRelateResult.value is Collection<*> &&
            (fetchEmployeeRelateResult.value as? Collection<*>)?.isNotEmpty() == true
        ) {
            // The cast is unchecked, so elements are taken to be RelEmpToField without a
            // per-element check.
            val relateEmployeeToFieldList =
                fetchEmployeeRelateResult.value as List<RelEmpToField>
            val domainValues: ArrayList<DomainValue> = arrayListOf()

            // sortOrder is the index in the whole name-sorted list, not within each domain, so
            // values inside one domain can have gaps. Example: sorted [Ann (INSPECTION SUBMITTO),
            // Bob (WORKORDER SUPERVISOR), Cy (INSPECTION SUBMITTO)] gives the inspection submit-to
            // domain orders 0 and 2.
            val sortedRelateEmployeeToFieldList = relateEmployeeToFieldList.sortedBy { it.employeeName }
            sortedRelateEmployeeToFieldList.forEachIndexed { index, it ->
                when {
                    it.fieldName == "SUBMITTO" &&
                            it.tableName == "INSPECTION" -> {
                        domainValues.add(
                            DomainValue(
                                "cw_employee_inspection_submit_to",
                                it.employeeSid,
                                it.employeeName
                            ).apply {
                                this.sortOrder = index
                                this.keyType = DomainValue.KeyType.Long
                            })
                    }

                    it.fieldName == "SUBMITTO" &&
                            it.tableName == "WORKORDER" -> {
                        domainValues.add(
                            DomainValue(
                                "cw_employee_workorder_submit_to",
                                it.employeeSid,
                                it.employeeName
                            ).apply {
                                this.sortOrder = index
                                this.keyType = DomainValue.KeyType.Long
                            })
                    }

                    it.fieldName == "SUPERVISOR" &&
                            it.tableName == "WORKORDER" -> {
                        domainValues.add(
                            DomainValue(
                                "cw_employee_workorder_supervisor",
                                it.employeeSid,
                                it.employeeName
                            ).apply {
                                this.sortOrder = index
                                this.keyType = DomainValue.KeyType.Long
                            })
                    }

                    it.fieldName == "SUBMITTO" &&
                            it.tableName == "REQUEST" -> {
                        domainValues.add(
                            DomainValue(
                                "cw_employee_service_request_submit_to",
                                it.employeeSid,
                                it.employeeName
                            ).apply {
                                this.sortOrder = index
                                this.keyType = DomainValue.KeyType.Long
                            })
                    }

                    it.fieldName == "INITIATEDBY" &&
                            it.tableName == "REQUEST" -> {
                        domainValues.add(
                            DomainValue(
                                "cw_employee_service_request_initiated_by",
                                it.employeeSid,
                                it.employeeName
                            ).apply {
                                this.sortOrder = index
                                this.keyType = DomainValue.KeyType.Long
                            })
                    }
                }
            }
            // Deletion happens only after the new list is fully built, just before the insert.
            deleteLocalSupervisorAndSubmitToDomainValues()
            DomainValueTable.TABLE.bulkInsert(false, domainValues)
        } else {
            LogUtils.i("Failed to get Employee Relates By Table Name")
        }
    }

    /**
     * Names the same five domains produced in fetchAndPersistEmployeePermissions, so the delete
     * removes every domain that method writes.
     */
    private fun deleteLocalSupervisorAndSubmitToDomainValues() {
        val domainNames = arrayOf(
            "cw_employee_inspection_submit_to",
            "cw_employee_workorder_submit_to",
            "cw_employee_workorder_supervisor",
            "cw_employee_service_request_submit_to",
            "cw_employee_service_request_initiated_by"
        )
        CityworksConfig.deleteDomainValuesByDomainNames(domainNames)
    }

    /**
     * Returns the fetched universal custom fields, or an empty list when the result holds no
     * value.
     */
    suspend fun fetchUniversalCustomFields(
        cityworksAPI: CityworksAPI,
    ): List<CWFieldBase> {
        val domainIds = listOf(1)
        val tableTypes = listOf(2, 4, 3)
        val fetchUniversalCustomFieldsResult =
            cityworksAPI.fetchUniversalCustomFieldsByType(domainIds, tableTypes)
        return fetchUniversalCustomFieldsResult.value ?: emptyList()
    }

    /**
     * Collects code types from both custom field lists plus eight default types and fetches their
     * codes in one call. The list is sent as is, so a type can appear more than once. APRIORIT
     * codes also become priority category values.
     */
    suspend fun fetchAndPersistCustomFieldsCodeTypes(
        cityworksAPI: CityworksAPI,
        customFields: List<CategoryCustField>,
        universalCustomFields: List<CWFieldBase>
    ) {
        val customFieldsCodeTypes =
            customFields.filter { !it.codeType.isNullOrEmpty() }.mapNotNull { it.codeType }

        val universalCustomFieldsCodeTypes =
            universalCustomFields.filter { !it.codeType.isNullOrEmpty() }.mapNotNull { it.codeType }

        // This type name is both requested below and compared against each returned code to pick
        // out priority codes.
        val apRiorityCodeTypeName = "APRIORIT"


        val defaultCodeTypesName = listOf(
            apRiorityCodeTypeName,
            "INSPRESO",
            "INSPSTAT",
            "SRRESO",
            "SRSTATUS",
            "STORERM",
            "WORESO",
            "WOSTATUS"

        )

        val codeTypes = customFieldsCodeTypes.plus(universalCustomFieldsCodeTypes)
            .plus(defaultCodeTypesName)
        val fetchCodesResult = cityworksAPI.fetchCodes(codeTypes)

        val domainValues = ArrayList<DomainValue>()
        val categoryValueList = LinkedHashSet<CategoryValue>()
        val category = Category()

        if (fetchCodesResult.isSuccess &&
            fetchCodesResult.value is Map<*, *> &&
            (fetchCodesResult.value as? Map<*, *>)?.isNotEmpty() == true
        ) {
            val fetchCodesResultCodeDescByCodeTypes =
                fetchCodesResult.value as Map<String, List<CodeDesc>>

            // The domain name is "cw_ct_" plus the lowercased code type, so WOSTATUS gives
            // "cw_ct_wostatus"; a null code type yields "cw_ct_null" through string interpolation.
            fetchCodesResultCodeDescByCodeTypes.values.forEach {
                it.forEachIndexed { index, codeDesc ->
                    val domainValue = DomainValue(
                        "cw_ct_${codeDesc.codeType?.lowercase()}",
                        codeDesc.code,
                        codeDesc.description
                    ).apply {
                        // sortOrder is the position inside each code type's own list, starting
                        // again at 0 for every type.
                        this.sortOrder = index
                        if (codeDesc.codeType == apRiorityCodeTypeName) {
                            // A numeric APRIORIT code also replaces the id with its Long value, so
                            // "2" gives id 2L; a non-numeric code keeps the string.
                            this.id = (codeDesc.code?.toLongOrNull() ?: codeDesc.code)
                            this.keyType = DomainValue.KeyType.Long
                            this.categoryValue = getCategoryValue(codeDesc, category)
                            categoryValueList.add(this.categoryValue!!)

                        } else {
                            this.keyType = DomainValue.KeyType.String
                        }
                    }
                    domainValues.add(domainValue)
                }
            }
            if (categoryValueList.isNotEmpty()) {
                // The priority values join the single shared priority category; values whose id
                // is stored already are kept, so no second category builds up.
                val sharedCategory = Category.TABLE.query(false, "description = ? ", arrayOf(CITYWORKS_PRIORITY_CATEGORY_DESCRIPTION)).firstOrNull()
                    ?: category.also { Category.TABLE.insert(false, it) }
                // Priority values whose id is already stored are skipped. The fresh category was
                // still given a new sequence id by getCategoryValue, but it is inserted only when
                // no shared category exists.
                val newCategoryValues = categoryValueList.filter { CategoryValue.TABLE.findById(false, it.id) == null }
                newCategoryValues.forEach { it.category = sharedCategory }
                CategoryValue.TABLE.bulkInsert(false, newCategoryValues)
            }
            // These domain values are inserted without deleting earlier rows for the same domain
            // names first.
            DomainValueTable.TABLE.bulkInsert(false, domainValues)
        } else {
            LogUtils.e("Cityworks Custom Code Type '$codeTypes' does not exist or has no Codes.")
            // Nothing has been added to domainValues on this path, so the insert receives an empty
            // list.
            DomainValueTable.TABLE.bulkInsert(
                false,
                domainValues
            )
        }
    }
}
