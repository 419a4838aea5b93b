/*
 * Fetches Cityworks work order templates for map layers and stores them locally as work order
 * types, module links, domain values and priority settings. fetchWoTemplateBases resolves layer
 * names to entity codes, then gets the template ids for those codes. It loads the full templates
 * by those ids and groups them back per layer, and it records the layer-to-code mapping in
 * object-level state. persistWorkOrderTemplates writes the templates, reusing the type ids of
 * stored ones, and then uses that recorded mapping to stamp layer names onto CWEntity rows, so it
 * depends on a fetch having run first in the same process.
 * convertToWorkOrderDomainItemTypeMapLayer links map layer ids to the stored work order type ids
 * of their templates.
 */
package com.welvavex.unity.cityworks.workorders

import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.models.entity.PWEntity
import com.welvavex.cityworks.api.models.workorder.templates.ByIds
import com.welvavex.cityworks.api.models.workorder.templates.WOTemplateBase
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.sql.config.CWEntity
import com.welvavex.unity.cityworks.sql.config.CWWOTemplateBase
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.ModuleWorkOrderTypeData
import com.welvavex.unity.db.config.WorkOrderTypeData
import com.welvavex.unity.db.config.sql.DomainValueTable
import com.welvavex.unity.db.config.sql.ModuleWorkOrderTypeTable
import com.welvavex.unity.db.config.sql.WorkOrderTypeTable
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.config.DomainItemTypeMapLayer
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.DomainValue
import com.welvavex.unity.model.work.Sequence
import com.welvavex.util.android.JsonUtils

object WorkOrderTemplatesSync {

    /**
     * Written only by fetchWoTemplateBases, which clears it and refills it, so it holds the
     * layer-to-code mapping of the latest fetch; findAndUpdateLayerNameForCWEntities reads it.
     */
    private val mapLayerNameToEntityCode = mutableMapOf<String, List<String>>()
    private const val offsetConstant = 10

    suspend fun fetchWoTemplateBases(
        cityworksAPI: CityworksAPIService,
        layerNames: List<String>
    ): Map<String, List<WOTemplateBase>> {

        // A null response becomes an empty map, but the list for each layer can still be null,
        // which later steps handle.
        val layerToEntityList = cityworksAPI.fetchPwEntities(layerNames).value.orEmpty()

        // Codes from all layers are deduplicated, so a code shared by two layers is sent only
        // once.
        val entityList = extractEntityList(layerToEntityList)

        val templateNames = cityworksAPI.fetchWoTemplateNamesByEntityTypes(entityList).value
            ?: emptyList()

        // Template names without an id are dropped before the by-id request.
        val woTemplateIds: List<String> = templateNames.mapNotNull { it.woTemplateId }

        LogUtils.i("WorkOrder Templated Ids")
        LogUtils.i("-----")
        LogUtils.i("WoTemplateIds - ${woTemplateIds.joinToString(separator = ",")}")

        val woTemplatesResult =
            cityworksAPI.fetchWoTemplateByIds(ByIds(woTemplateIds = woTemplateIds)).value

        val applicableWoTemplates = woTemplatesResult.orEmpty()
        // Templates are keyed by the entity code they apply to, so they can be matched back to
        // each layer's codes.
        val applyToEntityCodeWithWoTemplates = applicableWoTemplates.groupBy { it.applyToEntity }

        // Layers with a null or empty entity list are removed here, which means the !! below
        // cannot throw.
        val layerNameToEntityCode = layerToEntityList
            .filterNot { it.value.isNullOrEmpty() }
            .mapValues { (_, codes) -> codes!!.mapNotNull { it.code } }

        mapLayerNameToEntityCode.clear()
        mapLayerNameToEntityCode.putAll(layerNameToEntityCode)

        val mapLayerWoTemplates = mutableMapOf<String, List<WOTemplateBase>>()

        // Templates are gathered in the order of the layer's codes. For example, codes [HYD, VLV]
        // with templates A(HYD), B(VLV) and C(HYD) give [A, C, B]. A layer whose codes match no
        // template still gets an empty list.
        layerNameToEntityCode.forEach { (layerName, entityCode) ->
            val codeTemplates = mutableListOf<WOTemplateBase>()
            entityCode.forEach { code ->
                val data = applyToEntityCodeWithWoTemplates[code] ?: emptyList()
                codeTemplates.addAll(data)
            }
            mapLayerWoTemplates[layerName] = codeTemplates
        }

        return mapLayerWoTemplates
    }

    private fun extractEntityList(layerToEntityList: Map<String, List<PWEntity>?>): List<String> {
        val allPwEntity = layerToEntityList.map { it.value.orEmpty() }.flatten()
        return allPwEntity.mapNotNull { it.code }.toSet().toList()
    }

    private fun getNewWorkOrderTypeId(leastValue: Long): Long = leastValue - offsetConstant

    fun persistWorkOrderTemplates(
        woTemplateBases: List<WOTemplateBase>,
        userId: Long
    ) {
        val workOrderTemplateBases: MutableList<CWWOTemplateBase> = ArrayList()
        val workOrderTypes = mutableListOf<WorkOrderTypeData>()
        val applicationDomainItemTypes = mutableListOf<ModuleWorkOrderTypeData>()

        // Maps each stored template id to its work order type id. If a template id appears twice,
        // associateBy keeps the last one.
        val downloadedWorkOrderTemplates = CWWOTemplateBase.findAllTemplates()
            .associateBy({ it.woTemplateId }, { it.workOrderTypeId })

        woTemplateBases.forEach {
            // Templates whose id is null or not an integer are skipped entirely, so they get no
            // type, domain value or priority.
            val intWoTemplateId = it.woTemplateId?.toIntOrNull() ?: return@forEach
            val possibleWoTypeID = downloadedWorkOrderTemplates[intWoTemplateId]

            // Reuse the work order type id of an already stored template, otherwise allocate a new one
            val unityWorkOrderTypeId = possibleWoTypeID ?: Sequence.getNextVal()

            // The Cityworks template id is stored as the template's id, and the work order type id
            // is the one used for the domain item type.
            val domainValueId = intWoTemplateId
            val domainItemTypeId = unityWorkOrderTypeId

            val modelWorkOrderTemplate =
                CWWOTemplateBase().apply {
                    applyToEntity = it.applyToEntity
                    description = it.description
                    woTemplateId = domainValueId
                    workOrderTypeId = domainItemTypeId
                    woCustomFieldCatId = it.woCustFieldCatId
                    woComments = it.comments
                    instructions = it.instructions
                    priority = it.priority
                    submitToEmployeeSid = it.submitToEmployeeSid
                    supervisorEmployeeSid = it.supervisorEmployeeSid
                }
            // When there is no description, the name falls back to the id and entity, for example
            // "42 (HYD)".
            val workOrderType = WorkOrderTypeData(
                unityWorkOrderTypeId,
                if (it.description.isNullOrEmpty()) {
                    "${it.woTemplateId} (${it.applyToEntity})"
                } else {
                    it.description
                },
                -1L,
                -1L,
                null,
                WorkOrderConfigurations.workorderClassificationFormDefinitionId,
                WorkOrderConfigurations.workorderClassificationId,
                it.applyToEntity
            )

            workOrderTemplateBases.add(modelWorkOrderTemplate)
            workOrderTypes.add(workOrderType)
        }

        // Falls back to -1 when no Cityworks module is found, so the links are still written.
        val applicationId = CityworksConfig.findCityworksModule()?.id ?: -1L
        // Each work order type built above gets one module link carrying the given userId.
        workOrderTypes.forEach {
            applicationDomainItemTypes.add(ModuleWorkOrderTypeData(applicationId, it.id, userId, true))
        }

        // Builds two sets of domain values, one keyed by template id and one keyed by work order
        // type id, both labelled with the description.
        val templateDomainValues = workOrderTemplateBases.mapNotNull { workOrderTemplateBase ->
            workOrderTemplateBase.woTemplateId?.let { woTemplateId ->
                DomainValue(
                    "city_works_workorder_template",
                    woTemplateId,
                    workOrderTemplateBase.description
                )
            }
        }

        val domainItemTypeDomainValues = workOrderTemplateBases.mapNotNull { workOrderTemplateBase ->
            workOrderTemplateBase.workOrderTypeId?.let { workOrderTypeId ->
                DomainValue(
                    "work_order_type",
                    workOrderTypeId,
                    workOrderTemplateBase.description
                )
            }
        }

        // Re-keys the attribute definitions of the classification form by column name. The result
        // is null if the lookup returns null.
        val attributeDefinitionMap = AttributeDefinition
            .findMapByFormDefinitionId(false, WorkOrderConfigurations.workorderClassificationFormDefinitionId)
            ?.values?.associate { it.columnName to it }

        // Without a "priority" attribute, the whole priority update below is skipped.
        val priorityAttributeDefinition = attributeDefinitionMap?.get("priority")

        priorityAttributeDefinition?.let { attributeDefinition ->
            // Priorities per work order type id are kept as JSON in the attribute's parseValueRegex
            val priorityMap: MutableMap<String, Int> =
                (attributeDefinition.parseValueRegex?.let {
                    // If the stored JSON does not parse to a map, the safe cast yields null and an
                    // empty map is used instead.
                    JsonUtils.getSharedObjectMapper().readValue(
                        it,
                        HashMap::class.java
                    )
                } as? MutableMap<String, Int>) ?: mutableMapOf()

            // Merges priorities into the existing JSON map: other type ids keep their entries and
            // the same type id is overwritten. For example, type 1005 with priority "2" adds
            // "1005": 2. A non-numeric priority makes toInt throw.
            for (woTemplateBase in workOrderTemplateBases) {
                val woTypeId = woTemplateBase.workOrderTypeId?.toString()
                woTemplateBase.priority?.let {
                    if (!it.isEmpty() && !woTypeId.isNullOrBlank()) {
                        priorityMap[woTypeId] = it.toInt()
                    }
                }
            }

            attributeDefinition.parseValueRegex =
                JsonUtils.getSharedObjectMapper().writeValueAsString(priorityMap)

            // Writes the updated priority JSON back to the attribute row matching its id.
            AttributeDefinition.TABLE
                .updateSingleItem(
                    false,
                    "id = ?",
                    arrayOf(attributeDefinition.id.toString()),
                    AttributeDefinition.TABLE.setItem(attributeDefinition)
                )
        }

        // The templates, types and module links are bulk inserted only after the whole list has
        // been built and the priorities merged.
        CWWOTemplateBase.TABLE.bulkInsert(false, workOrderTemplateBases)
        WorkOrderTypeTable.TABLE.bulkInsert(false, workOrderTypes)
        ModuleWorkOrderTypeTable.TABLE.bulkInsert(false, applicationDomainItemTypes)

        DomainValueTable.TABLE.bulkInsert(false, templateDomainValues + domainItemTypeDomainValues)

        // Uses the layer mapping from the last fetch, not the templates passed in.
        findAndUpdateLayerNameForCWEntities()

        // Both collections are cleared because attribute definitions and domain values were just
        // written to their tables.
        ConfigData.formDefinitionAttributeDefinitions.clear()
        ConfigData.domainValues.clear()
    }

    private fun findAndUpdateLayerNameForCWEntities() {
        // Loads the entities for every recorded code in a single lookup.
        val cwEntities = CWEntity.findByCodes(mapLayerNameToEntityCode.values.flatten())

        // Codes with no stored entity are ignored. If a code belongs to several layers, the layer
        // iterated last sets its name.
        mapLayerNameToEntityCode.forEach { (layerName, entityCodes) ->
            entityCodes.forEach { entityCode ->
                cwEntities
                    .firstOrNull { it.code == entityCode }
                    ?.mapLayerName = layerName
            }
        }
        // Writes back every loaded entity, including those whose layer name was not changed.
        CWEntity.TABLE.bulkInsert(false, cwEntities)
    }

    fun convertToWorkOrderDomainItemTypeMapLayer(
        layers: List<MapLayer>,
        layerNameToWoTemplateList: Map<String, List<WOTemplateBase>>
    ): List<DomainItemTypeMapLayer> {

        val layerIdToTemplateMap = mutableMapOf<Long, List<WOTemplateBase>>()
        // Each map layer whose name matches gets that layer's template list. A layer with a null
        // id is keyed as 0, so several such layers share one entry.
        layerNameToWoTemplateList.map { (layerName, templates) ->
            layers.filter { mapLayer -> mapLayer.layerName == layerName }
                .forEach { mapLayer ->
                    layerIdToTemplateMap[mapLayer.id ?: 0L] = templates
                }
        }

        val formDefinitionId = WorkOrderConfigurations.workorderClassificationFormDefinitionId
        // Every produced row points at the "assetToInspect" attribute of the classification form.
        val assetToInspectAttributeId = AttributeDefinition
            .findByColumnNameAndFormDefinitionId(
                false,
                "assetToInspect",
                formDefinitionId
            ).id

        // Reads the stored templates so each template can be mapped to the work order type id that
        // persistWorkOrderTemplates assigned.
        val downloadedTemplates = CWWOTemplateBase.findAllTemplates()

        val domainItemMapLayerList = mutableListOf<DomainItemTypeMapLayer>()

        layerIdToTemplateMap.forEach { (layerId, templateList) ->
            templateList.forEach { template ->
                val domainItemTypeId = template.woTemplateId?.toIntOrNull() ?: 0
                val id = downloadedTemplates.firstOrNull {
                    it.woTemplateId == domainItemTypeId
                }?.workOrderTypeId

                // Only templates found among the stored ones produce a row. Any other template is
                // logged and skipped, whether or not its id was numeric.
                if (id != null) {
                    val domainItemMapLayer = DomainItemTypeMapLayer().apply {
                        this.domainItemTypeId = id
                        this.attributeDefinition = assetToInspectAttributeId
                        this.compatibleDomainItemTypeId = WorkOrderConfigurations.workorderChildDomainItemTypeId
                        this.compatibleMapLayerId = layerId
                    }
                    domainItemMapLayerList.add(domainItemMapLayer)
                } else {
                    LogUtils.e("Unable to convert WoTemplateId into Integer - $template")
                }
            }
        }

        return domainItemMapLayerList
    }
}
