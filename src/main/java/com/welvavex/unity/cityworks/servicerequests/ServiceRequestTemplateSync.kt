/*
 * Stores service request templates downloaded from Cityworks as local work order types, form
 * definitions, template rows, domain values and module links, and then builds their display groups
 * and attributes. insertServiceRequestTemplateConfigs drives the flow:
 * persistServiceRequestTemplates writes every row first. Only then are the stored templates read
 * back with CWServiceRequestTemplate.findAllTemplates and passed to
 * ServiceRequestConfigurations.insertDisplayGroupAndAttributes. A single id per template, unityId,
 * ties its rows together across the tables. fetchServiceRequestTemplates is a separate helper that
 * loads templates from the API service by problem sid.
 */
package com.welvavex.unity.cityworks.servicerequests

import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.models.CWFieldBase
import com.welvavex.cityworks.api.models.ProblemLeafBase
import com.welvavex.cityworks.api.models.QASequenceModel
import com.welvavex.cityworks.api.models.crew.EmployeeBase
import com.welvavex.unity.R
import com.welvavex.unity.cityworks.servicerequests.filtersortandcardconfig.ServiceRequestCardConfig
import com.welvavex.unity.cityworks.servicerequests.filtersortandcardconfig.ServiceRequestFilterConfig
import com.welvavex.unity.cityworks.servicerequests.filtersortandcardconfig.ServiceRequestSortConfig
import com.welvavex.unity.cityworks.sql.config.CWServiceRequestTemplate
import com.welvavex.unity.db.config.FormDefinitionData
import com.welvavex.unity.db.config.ModuleWorkOrderTypeData
import com.welvavex.unity.db.config.WorkOrderTypeData
import com.welvavex.unity.db.config.sql.DomainValueTable
import com.welvavex.unity.db.config.sql.FormDefinitionTable
import com.welvavex.unity.db.config.sql.ModuleWorkOrderTypeTable
import com.welvavex.unity.db.config.sql.WorkOrderTypeTable
import com.welvavex.unity.model.forms.DomainValue
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText
import java.io.Serializable

/**
 * Holds no state of its own; each call reads and writes the database tables directly.
 */
object ServiceRequestTemplateSync {

    /**
     * The order of steps matters: templates are persisted before the read-back, otherwise the
     * display group step would work from a list missing the templates just downloaded.
     */
    suspend fun insertServiceRequestTemplateConfigs(
        userId: Long,
        templateList: List<ProblemLeafBase>,
        universalCustomFieldList: List<CWFieldBase>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        isEmptyAccountDomains: Boolean,
        cityworksAPI: CityworksAPI
    ) {
        persistServiceRequestTemplates(templateList, userId)
        // The read-back covers all stored templates, so it includes templates saved by earlier
        // syncs and not only those in templateList.
        val localTemplateList: List<CWServiceRequestTemplate> = CWServiceRequestTemplate.findAllTemplates()
        ServiceRequestConfigurations.insertDisplayGroupAndAttributes(
            localTemplateList,
            crewEmployees,
            isEmptyAccountDomains,
            universalCustomFieldList
        )
    }

    private fun persistServiceRequestTemplates(
        serviceRequestTemplates: List<ProblemLeafBase>,
        userId: Long
    ) {
        val localTemplates = mutableListOf<CWServiceRequestTemplate>()
        val workOrderTypes = mutableListOf<WorkOrderTypeData>()
        val formDefinitions = mutableListOf<FormDefinitionData>()

        // Maps each stored problem sid to its work order type id, read before any insert so it
        // reflects the state before this sync. For example, if sid 42 is stored with id 1005, the
        // new row for 42 reuses 1005, while an unseen sid 43 takes the next sequence value.
        val downloadedTemplates = hashMapOf<Int, Long>().apply {
            CWServiceRequestTemplate.findAllTemplates().forEach { this[it.problemSid] = it.workOrderTypeId }
        }
        // Templates with a null problemSid are skipped entirely, so no row, domain value or module
        // link is written for them.
        serviceRequestTemplates.forEach { srTemplate ->
            srTemplate.problemSid?.let { problemSid ->
                // Keep the work order type id of an already stored template, otherwise allocate a new one
                val unityId = downloadedTemplates[problemSid] ?: Sequence.getNextVal()
                val cwTemplate = CWServiceRequestTemplate().apply {
                    // Only the Branch QA model sets the branching flag; any other model, or null,
                    // gives false.
                    isBranchingModel = srTemplate.qaModel == QASequenceModel.Branch
                    comments = srTemplate.comments
                    // Nullable numeric fields from the API default to 0 in the local row.
                    defaultProjectSid = srTemplate.defaultProjectSid ?: 0
                    description = srTemplate.description
                    dispatchTo = srTemplate.dispatchTo ?: 0
                    domainId = srTemplate.domainId ?: 0
                    priority = srTemplate.priority
                    problemCode = srTemplate.problemCode
                    this.problemSid = srTemplate.problemSid ?: 0
                    reqCustFieldCatId = srTemplate.reqCustFieldCatId ?: 0
                    submitTo = srTemplate.submitTo ?: 0
                    workOrderTypeId = unityId
                }
                // The work order type id, its form definition and the template row all use
                // unityId, which links the three rows for one template.
                val workOrderTypeData = WorkOrderTypeData(
                    unityId,
                    srTemplate.description,
                    -1,
                    -1,
                    null,
                    unityId,
                    ServiceRequestConfigurations.serviceRequestClassificationId,
                    null
                )
                // Every template's form definition shares the service request map layer, display
                // name, table name and the card, sort and filter configs; only the id and
                // description differ.
                val formDefinition = FormDefinitionData(
                    unityId,
                    srTemplate.description,
                    ServiceRequestConfigurations.serviceRequestMapLayerId,
                    null,
                    null,
                    false,
                    null,
                    getText(R.string.cityworks_service_request_name),
                    false,
                    "city_works_service_request_template",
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
                    0
                )
                // Rows are collected here and written after the loop, with one bulk insert per
                // table.
                localTemplates.add(cwTemplate)
                workOrderTypes.add(workOrderTypeData)
                formDefinitions.add(formDefinition)
            }
        }
        // Tables are written in this order: work order types, then form definitions, then
        // templates.
        WorkOrderTypeTable.TABLE.bulkInsert(false, workOrderTypes)
        FormDefinitionTable.TABLE.bulkInsert(false, formDefinitions)
        CWServiceRequestTemplate.TABLE.bulkInsert(false, localTemplates)

        // Each template gets two domain values, both using its description as the value. One is
        // keyed by problem sid under the template table, and the other is keyed by work order type
        // id under the work order type table.
        val templateDomainValues = localTemplates.map {
            DomainValue(
                fieldTable = "city_works_service_request_template",
                code = it.problemSid as Serializable,
                value = it.description
            )
        }

        val workOrderTypeDomainValues = localTemplates.map {
            DomainValue(
                fieldTable = "work_order_type",
                code = it.workOrderTypeId as Serializable,
                value = it.description
            )
        }

        // Both lists go in one bulk insert, with the work order type values first.
        DomainValueTable.TABLE.bulkInsert(false, workOrderTypeDomainValues + templateDomainValues)

        val classificationModuleIds = ServiceRequestConfigurations.classificationModules
        val moduleWorkOrderTypes = mutableListOf<ModuleWorkOrderTypeData>()
        // Builds every module and template pair. With 3 classification modules and 4 templates, 12
        // links are written, each marked true and tied to userId.
        classificationModuleIds.forEach { moduleId ->
            val moduleWorkOrders = localTemplates.map {
                ModuleWorkOrderTypeData(
                    moduleId.toLong(),
                    it.workOrderTypeId,
                    userId,
                    true
                )
            }
            moduleWorkOrderTypes.addAll(moduleWorkOrders)
        }
        ModuleWorkOrderTypeTable.TABLE.bulkInsert(false, moduleWorkOrderTypes)
    }

    suspend fun fetchServiceRequestTemplates(
        cityworksAPI: CityworksAPIService,
        problemSids: List<Int>
    ): List<ProblemLeafBase> {
        // Asks the API for all the given problem sids in a single call.
        val serviceRequestTemplateResult = cityworksAPI.fetchServiceRequestTemplateByIds(problemSids)
        // A null result value gives an empty list.
        return serviceRequestTemplateResult.value ?: emptyList()
    }
}
