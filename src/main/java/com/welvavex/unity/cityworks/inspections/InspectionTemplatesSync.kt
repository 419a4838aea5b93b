/*
 * Copies Cityworks inspection templates into the local configuration store and links them to map
 * layers. fetchTemplates goes from layer names to the entity codes on those layers, then to
 * templates for those codes and to the template-to-entity links, and returns each layer's
 * templates. insertInspectionTemplateConfigs stores those templates as work order types, form
 * definitions, template rows, domain values and module links. It then rereads the stored templates
 * to add display groups, attributes and question data. convertToInspectionDomainItemTypeMapLayers
 * reads the stored templates for their work order type ids, so it only finds ids for templates
 * that persistInspectionTemplates has already written.
 */
package com.welvavex.unity.cityworks.inspections

import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.models.CWFieldBase
import com.welvavex.cityworks.api.models.InspTempEntityBase
import com.welvavex.cityworks.api.models.InspTemplateBase
import com.welvavex.cityworks.api.models.QASequenceModel
import com.welvavex.cityworks.api.models.crew.EmployeeBase
import com.welvavex.cityworks.api.models.crew.EquipmentBase
import com.welvavex.cityworks.api.models.entity.PWEntity
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.cityworks.inspections.filtersortandcardconfig.InspectionCardConfig
import com.welvavex.unity.cityworks.inspections.filtersortandcardconfig.InspectionFilterConfig
import com.welvavex.unity.cityworks.inspections.filtersortandcardconfig.InspectionSortConfig
import com.welvavex.unity.cityworks.inspections.observations.ObservationConfig
import com.welvavex.unity.cityworks.sql.config.CWInspectionTemplate
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.FormDefinitionData
import com.welvavex.unity.db.config.ModuleWorkOrderTypeData
import com.welvavex.unity.db.config.WorkOrderTypeData
import com.welvavex.unity.db.config.sql.DomainValueTable
import com.welvavex.unity.db.config.sql.FormDefinitionTable
import com.welvavex.unity.db.config.sql.ModuleWorkOrderTypeTable
import com.welvavex.unity.db.config.sql.WorkOrderTypeTable
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.config.DomainItemTypeMapLayer
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.DomainValue
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText

object InspectionTemplatesSync {

    /**
     * The order of steps matters: the later steps read the workOrderTypeId that persistence
     * assigns to each template row.
     */
    suspend fun insertInspectionTemplateConfigs(
        userId: Long,
        templateList: List<InspTemplateBase>,
        universalCustomFieldList: List<CWFieldBase>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        isEmptyAccountDomains: Boolean,
        cityworksAPI: CityworksAPI
    ) {
        persistInspectionTemplates(templateList, userId)

        // The stored rows are reread here rather than using templateList, because only the stored
        // rows carry the assigned workOrderTypeId.
        val localTemplateList = CWInspectionTemplate.findAllTemplates()

        InspectionConfig.insertDisplayGroupAndAttributes(
            localTemplateList,
            crewEmployees,
            crewEquipments,
            isEmptyAccountDomains,
            universalCustomFieldList
        )

        fetchAndPersistTemplateQA(cityworksAPI, localTemplateList)
    }

    fun convertToInspectionDomainItemTypeMapLayers(
        layers: List<MapLayer>,
        layerNameToInspectionTemplates: Map<String, List<InspTemplateBase>>
    ): List<DomainItemTypeMapLayer> {
        // If two layers share a layerName, associateBy keeps the last one.
        val layerNameToMapLayer = layers.associateBy { it.layerName }

        // A layer name with no matching MapLayer falls back to id 0. If several names miss, toMap
        // keeps only the last of them under key 0.
        val layerIdToTemplates = layerNameToInspectionTemplates.map {
            val mapLayer = layerNameToMapLayer[it.key]
            (mapLayer?.id ?: 0L) to it.value
        }.toMap()

        val domainItemTypeMapLayers = ArrayList<DomainItemTypeMapLayer>()
        // persistInspectionTemplates gives each work order type and its form definition the same
        // id, so this value also works as the form definition id below.
        val templateIdToDomainItemTypeId = CWInspectionTemplate.findAllTemplates().map {
            it.inspTemplateId to it.workOrderTypeId
        }.toMap()

        layerIdToTemplates.forEach { (layerId, layerList) ->
            layerList.forEach { template ->

                val formDefinitionId = templateIdToDomainItemTypeId[template.inspTemplateId] ?: -1
                // Finds the "assetToInspect" attribute in the template's form definition. A
                // template with no stored row is looked up with id -1.
                val assetToInspectAttributeId = AttributeDefinition.findByColumnNameAndFormDefinitionId(
                    false,
                    "assetToInspect",
                    formDefinitionId
                ).id

                // Adds one entry per layer and template pair, so a template listed under two
                // layers produces two entries.
                domainItemTypeMapLayers.add(
                    DomainItemTypeMapLayer().apply {
                        domainItemTypeId = templateIdToDomainItemTypeId[template.inspTemplateId] ?: -1
                        attributeDefinition = assetToInspectAttributeId
                        compatibleDomainItemTypeId = InspectionConfigurations.inspectionChildDomainItemTypeId
                        compatibleMapLayerId = layerId
                    }
                )
            }
        }
        return domainItemTypeMapLayers
    }

    /**
     * Builds one work order type, one form definition and one template row per template, all
     * sharing one id. It then adds domain values and module links for them.
     */
    fun persistInspectionTemplates(inspectionTemplates: List<InspTemplateBase>, userId: Long) {
        val localInspectionTemplates = ArrayList<CWInspectionTemplate>()
        val workOrderTypes = ArrayList<WorkOrderTypeData>()
        val formDefinitions = ArrayList<FormDefinitionData>()

        val downloadedInspectionTemplates = CWInspectionTemplate.findAllTemplates().map {
            it.inspTemplateId to it.workOrderTypeId
        }.toMap()

        inspectionTemplates.forEach {
            // Templates without an id are skipped and produce no rows at all.
            val id = it.inspTemplateId ?: return@forEach

            // Templates stored before keep their work order type id, new ones get a fresh one
            val unityId = downloadedInspectionTemplates[id]?.let { id ->
                id
            } ?: Sequence.getNextVal()

            val cwTemplate = CWInspectionTemplate().apply {
                description = it.description
                inspTemplateName = it.inspTemplateName
                inspTemplateId = it.inspTemplateId ?: 0
                workOrderTypeId = unityId
                // Stores the QA model as its enum ordinal; a template without a model stores 1.
                qaModel = it.qAModel?.ordinal ?: 1
                priority = it.priority
                submitToName = it.submitToName
                submitToEmployeeSid = it.submitToEmployeeSid
                isActive = it.isActive
            }

            // The one unityId ties together the work order type, its form definition and the
            // template row.
            val workOrderTypeData = WorkOrderTypeData(
                unityId,
                it.description,
                -1,
                -1,
                null,
                unityId,
                InspectionConfigurations.inspectionClassificationId,
                null
            )

            val formDefinition = FormDefinitionData(
                unityId,
                it.description,
                InspectionConfigurations.inspectionMapLayerId,
                null, null, false, null,
                getText(R.string.inspection),
                false,
                "city_works_inspection_template",
                null,
                InspectionCardConfig.config,
                InspectionSortConfig.config,
                InspectionFilterConfig.config,
                null, false, null, null, null, false, null, 0
            )

            formDefinitions.add(formDefinition)

            workOrderTypes.add(workOrderTypeData)
            localInspectionTemplates.add(cwTemplate)
        }

        // Tables are written in this order: work order types, then form definitions, then template
        // rows.
        WorkOrderTypeTable.TABLE.bulkInsert(false, workOrderTypes)
        FormDefinitionTable.TABLE.bulkInsert(false, formDefinitions)

        CWInspectionTemplate.TABLE.bulkInsert(false, localInspectionTemplates)

        // Maps each template id to its description.
        val inspTemplateDomainValues = localInspectionTemplates.map { template ->
            DomainValue(
                fieldTable = "city_works_inspection_template",
                code = template.inspTemplateId,
                value = template.description
            )
        }

        // Maps each template's work order type id to the same description, so both codes resolve
        // to the same text.
        val workOrderTypeDomainValues = localInspectionTemplates.map { template ->
            DomainValue(
                fieldTable = "work_order_type",
                code = template.workOrderTypeId,
                value = template.description
            )
        }

        DomainValueTable.TABLE.bulkInsert(false, workOrderTypeDomainValues + inspTemplateDomainValues)

        val moduleWorkOrderTypes = ArrayList<ModuleWorkOrderTypeData>()
        // Adds one row for every pair of classification module and work order type; for example, 2
        // modules and 3 templates give 6 rows.
        InspectionConfigurations.classificationModules.forEach { module ->
            moduleWorkOrderTypes.addAll(workOrderTypes.map {
                ModuleWorkOrderTypeData(module.toLong(), it.id, userId, true)
            })
        }
        ModuleWorkOrderTypeTable.TABLE.bulkInsert(
            false,
            moduleWorkOrderTypes
        )

        // Empties ConfigData's domainValues and formDefinitionAttributeDefinitions collections,
        // which may still hold entries read before these inserts.
        ConfigData.domainValues.clear()
        ConfigData.formDefinitionAttributeDefinitions.clear()
    }

    private suspend fun fetchAndPersistTemplateQA(
        cityworksAPI: CityworksAPI,
        inspectionTemplates: List<CWInspectionTemplate>
    ) {
        LogUtils.i("Inspection Templates QA")
        LogUtils.i("-----")

        // Templates whose QA model is Branch are left out of the question download. For example,
        // templates 10 (Branch) and 11 (another model) request only [11].
        val inspectionTemplateIds = inspectionTemplates.filter {
            it.qaModel != QASequenceModel.Branch.ordinal
        }.map {
            it.inspTemplateId
        }
        LogUtils.i("Inspection Templates to Download - $inspectionTemplateIds")

        // A null response value is treated as an empty list, so ObservationConfig then receives no
        // question data.
        val inspectionTemplatesQA = (cityworksAPI.fetchInspectionTemplatesQA(inspectionTemplateIds).value
            ?: emptyList())
        inspectionTemplatesQA.forEach {
            LogUtils.i("${it.inspTemplateId}, #Questions: ${it.questions?.size}")
        }

        // ObservationConfig uses this map to attach each template's questions to the work order
        // type stored for that template.
        val templateIdToWorkOrderTypeId = inspectionTemplates.map {
            it.inspTemplateId to it.workOrderTypeId
        }.toMap()

        // Display groups are inserted before the attribute definitions and domain values.
        ObservationConfig.insertAttributeDisplayGroups(inspectionTemplatesQA, templateIdToWorkOrderTypeId)
        ObservationConfig.insertAttributeDefinitionsAndDomainValues(inspectionTemplatesQA, templateIdToWorkOrderTypeId)
        LogUtils.i("")
    }

    suspend fun fetchTemplates(
        cityworksAPI: CityworksAPI,
        layerNames: List<String>
    ) : Map<String, List<InspTemplateBase>> {
        // A null response value becomes an empty map, so the method returns an empty map.
        val layerToEntityList = (cityworksAPI.fetchPwEntities(layerNames).value ?: emptyMap())

        val entityList = extractEntityList(layerToEntityList)

        val templateList = (cityworksAPI.fetchInspectionTemplatesByEntityTypes(entityList).value ?: emptyList())
        // Null template ids become 0. Duplicate ids collapse in associateBy, which keeps the last
        // template.
        val templateIdList = templateList.map { it.inspTemplateId ?: 0 }
        val templateIdToTemplate = templateList.associateBy { it.inspTemplateId ?: 0 }

        // Fetches the entity-type links for the templates found, so that each entity code can be
        // matched to its templates.
        val entityTemplateIdList =
            (cityworksAPI.fetchInspectionTemplatesEntityTypes(templateIdList).value ?: emptyList())
        val entityToTemplateIdList = extractEntityToTemplateIdList(entityList, entityTemplateIdList)
        val entityToTemplateList = extractEntityToTemplateList(entityToTemplateIdList, templateIdToTemplate)
        return extractLayerToTemplateList(layerToEntityList, entityToTemplateList)
    }

    /**
     * Collects the distinct entity codes across all layers and drops null codes. toSet keeps the
     * order in which codes first appear.
     */
    private fun extractEntityList(layerToEntityList: Map<String, List<PWEntity>>): List<String> {
        return layerToEntityList
            .flatMap {
                it.value ?: emptyList()
            }
            .mapNotNull {
                it.code
            }.toSet()
            .toList()
    }

    private fun extractEntityToTemplateIdList(
        entityList: List<String>,
        entityTemplateIdList: List<InspTempEntityBase>
    ): Map<String, List<Int>> {
        // Every entity code gets an entry, and codes with no matching link get an empty list. Each
        // code scans the whole link list.
        return entityList.associateWith {
            entityTemplateIdList.filter { tempId ->
                tempId.applyToEntity == it
            }.mapNotNull { inspTemp ->
                inspTemp.inspTemplateId
            }
        }
    }

    private fun extractEntityToTemplateList(
        entityToTemplateIdList: Map<String, List<Int>>,
        templateIdToTemplate: Map<Int, InspTemplateBase>
    ): Map<String, List<InspTemplateBase>> {
        // Every template id in the links must be present in templateIdToTemplate, or the !! throws
        // a NullPointerException.
        return entityToTemplateIdList.map {
            it.key to it.value.map { id ->
                templateIdToTemplate[id]!!
            }
        }.toMap()
    }

    private fun extractLayerToTemplateList(
        layerToEntityList: Map<String, List<PWEntity>>,
        entityToTemplateList: Map<String, List<InspTemplateBase>>
    ): Map<String, List<InspTemplateBase>> {
        // Each layer gets the union of its entities' templates. Because every template comes from
        // the same map instance, toSet removes repeats: entities A and B both linked to template 5
        // give that layer template 5 once.
        return layerToEntityList.map { (layer, entityList) ->

            val templateList = (entityList ?: emptyList()).flatMap {
                // An entity whose code has no entry adds nothing to the layer's list.
                entityToTemplateList[it.code] ?: emptyList()
            }.toSet().toList()

            layer to templateList
        }.toMap()
    }
}
