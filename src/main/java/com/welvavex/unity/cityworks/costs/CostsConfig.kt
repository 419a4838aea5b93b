/*
 * Downloads crew, employee, equipment, material and account data through a CityworksAPI client,
 * turns it into domain values that replace the stored ones, and adjusts form attributes and
 * relationships used for cost entry. The download functions form a chain: crews come first, and
 * their ids drive the employee, equipment and material lookups. The per-crew maps from those
 * lookups are then passed, with the account values, to persistCostDomainValues. A null API result
 * becomes an empty list or map rather than an error. The remaining functions work on form data:
 * they build child-asset choices, divide hours across selected entities, lock account attributes
 * and clear relationships.
 */
package com.welvavex.unity.cityworks.costs

import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.json.CostAssetJson
import com.welvavex.cityworks.api.models.crew.CrewBase
import com.welvavex.cityworks.api.models.crew.EmployeeBase
import com.welvavex.cityworks.api.models.crew.EquipmentBase
import com.welvavex.cityworks.api.models.crew.MaterialBase
import com.welvavex.common.db.DbUtils
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.costs.domainvalues.AccountDomainValues
import com.welvavex.unity.cityworks.costs.domainvalues.CrewDomainValues
import com.welvavex.unity.cityworks.costs.domainvalues.EmployeeDomainValues
import com.welvavex.unity.cityworks.costs.domainvalues.EquipmentDomainValues
import com.welvavex.unity.cityworks.costs.domainvalues.LaborRateDomainValues
import com.welvavex.unity.cityworks.costs.domainvalues.MaterialDomainValues
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.db.config.RelationshipData
import com.welvavex.unity.db.config.sql.DomainValueTable
import com.welvavex.unity.db.config.sql.RelationshipTable
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.CustomFieldValueInfo
import com.welvavex.unity.model.common.ChildAttributeData
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.DomainValue

import java.io.Serializable

import kotlinx.serialization.json.Json

import kotlin.jvm.JvmStatic

object CostsConfig {
    const val COST_ASSET_SUFFIX = "_cost_asset"

    /**
     * Two lookups: first the crew ids for employeeSid, then the crew records for those ids; a null
     * value at either step yields an empty list.
     */
    suspend fun downloadCrews(cityworksAPI: CityworksAPI, employeeSid: Int): List<CrewBase> {
        val crewIdsResult = cityworksAPI.fetchCrewIds(employeeSid, 0)
        val crewIds = crewIdsResult.value ?: emptyList()
        val crewsResult = cityworksAPI.fetchCrewByIds(crewIds)
        return crewsResult.value ?: emptyList()
    }

    /**
     * Crews with a null crewId are skipped, and each remaining crew's employees are fetched
     * separately and sorted by full name.
     */
    suspend fun downloadCrewEmployees(cityworksAPI: CityworksAPI, crews: List<CrewBase>): Map<Int, List<EmployeeBase>> {
        val crewIds = crews.mapNotNull { it.crewId }
        val crewEmployeeIds = cityworksAPI.fetchEmployeeIds(crewIds).value ?: emptyMap()
        val crewEmployees = mutableMapOf<Int, List<EmployeeBase>>()
        crewEmployeeIds.forEach { (crewId, employeeIds) ->
            val employees = cityworksAPI.fetchEmployees(employeeIds).value ?: emptyList()
            crewEmployees[crewId] = employees.sortedBy { it.fullName }
        }
        // Crews whose employee list came back empty are dropped, so a key in the result means at
        // least one employee; persistCostDomainValues relies on this through containsKey.
        return crewEmployees.filter { it.value.isNotEmpty() }
    }

    /**
     * Follows the same pattern as the employee download, with equipment sorted by description and
     * empty crews dropped.
     */
    suspend fun downloadCrewEquipments(cityworksAPI: CityworksAPI, crews: List<CrewBase>): Map<Int, List<EquipmentBase>> {
        val crewIds = crews.mapNotNull { it.crewId }
        val crewEquipmentIds = cityworksAPI.fetchEquipmentIds(crewIds).value ?: emptyMap()
        val crewEquipments = mutableMapOf<Int, List<EquipmentBase>>()
        crewEquipmentIds.forEach { (crewId, employeeIds) ->
            val equipment = cityworksAPI.fetchEquipment(employeeIds).value ?: emptyList()
            crewEquipments[crewId] = equipment.sortedBy { it.description }
        }
        return crewEquipments.filter { it.value.isNotEmpty() }
    }

    /**
     * Follows the same pattern again for materials, sorted by description, keeping only crews with
     * at least one material.
     */
    suspend fun downloadCrewMaterials(cityworksAPI: CityworksAPI, crews: List<CrewBase>): Map<Int, List<MaterialBase>> {
        val crewIds = crews.mapNotNull { it.crewId }
        val crewMaterialIds = cityworksAPI.fetchMaterialIds(crewIds).value ?: emptyMap()
        val crewMaterials = mutableMapOf<Int, List<MaterialBase>>()
        crewMaterialIds.forEach { (crewId, materialIds) ->
            val materials = cityworksAPI.fetchMaterial(materialIds).value ?: emptyList()
            crewMaterials[crewId] = materials.sortedBy { it.description }
        }
        return crewMaterials.filter { it.value.isNotEmpty() }
    }

    suspend fun downloadAccountDomainValues(cityworksAPI: CityworksAPI): List<DomainValue> =
        AccountDomainValues.fetchDomainValues(cityworksAPI)

    fun persistCostDomainValues(
        crews: List<CrewBase>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        crewMaterials: Map<Int, List<MaterialBase>>,
        accountDomainValues: List<DomainValue>
    ) {
        // Each crew list holds only crews present as keys in the matching map. For example, a crew
        // with employees but no equipment appears in filteredCrews but not in crewsWithEquipment.
        val filteredCrews = crews.filter { crewEmployees.containsKey(it.crewId) }
        val crewsWithEquipment = crews.filter { crewEquipments.containsKey(it.crewId) }
        val crewsWithMaterial = crews.filter { crewMaterials.containsKey(it.crewId) }
        val domainValues = CrewDomainValues.getDomainValues(filteredCrews, crewsWithEquipment, crewsWithMaterial) +
                EmployeeDomainValues.getDomainValues(crewEmployees) +
                EquipmentDomainValues.getDomainValues(crewEquipments) +
                MaterialDomainValues.getDomainValues(crewMaterials) +
                LaborRateDomainValues.getDomainValues() +
                accountDomainValues

        // Every domain named in the new batch is cleared before the insert, so values no longer
        // returned do not linger; domains absent from the batch are left untouched. Reversing the
        // two steps would delete the rows just inserted.
        CityworksConfig.deleteDomainValuesByDomainNames(domainValues.mapNotNull { it.domainName }.distinct().toTypedArray())
        DomainValueTable.TABLE.bulkInsert(false, domainValues)
    }

    /**
     * The stored value is the JSON of entity type and uid, and the label is "#uid type"; for
     * example uid A1 and type PIPE give "#A1 PIPE". Missing fields become empty strings.
     */
    private fun convertAssetToDomainValue(assetDomainItem: DomainItem): DomainValue {
        val entityUid = assetDomainItem["entityUid"]?.toString() ?: ""
        val entityType = assetDomainItem["entityType"]?.toString() ?: ""
        val assetJson = Json.encodeToString(CostAssetJson.serializer(), CostAssetJson(entityType, entityUid))
        return DomainValue(
            "domain_item_child_assets",
            assetJson,
            "#$entityUid $entityType"
        )
    }

    @JvmStatic
    fun createDomainValuesForChildAssets(
        featureDetail: FeatureDetail,
        attributeDefinition: AttributeDefinition
    ) {
        // The attribute definition is changed only for a DomainItemDetail whose work order type
        // source is a Cityworks activity; otherwise it is left as it was.
        if (featureDetail is DomainItemDetail) {
            val isCityworksActivity = ConfigData.getWorkOrderTypeSource(featureDetail.workOrderTypeId) ==
                    BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY
            if (isCityworksActivity) {
                // Finds the id of the "assetToInspect" attribute in the same form definition,
                // falling back to -1L when the form or attribute is not found.
                val assetAttributeId = ConfigData.formDefinitionAttributeDefinitions[attributeDefinition.formDefinitionId]
                    ?.let { it["assetToInspect"]?.id } ?: -1L

                val currentWOAssets = DomainItem.findChildren(featureDetail.id, assetAttributeId)
                // id of the temporary work order
                val tempWOAssets = DomainItem.findChildren(-9223372036854775688L, assetAttributeId)

                // Children of the current item and of the temporary one are merged into a single
                // list of choices.
                val assetDomainValues = (currentWOAssets + tempWOAssets).map { convertAssetToDomainValue(it) }
                val customFieldValueInfos = HashMap<Serializable, CustomFieldValueInfo>()
                for (codedDomainValue in assetDomainValues) {
                    // Entries are keyed by domain value id, which is the asset JSON, so two
                    // children with the same type and uid collapse into one entry, with the later
                    // one kept.
                    customFieldValueInfos[codedDomainValue.id] = CustomFieldValueInfo(codedDomainValue)
                }
                attributeDefinition.customFieldValueInfos = customFieldValueInfos
            }
        }
    }

    @JvmStatic
    fun splitAndUpdateCostHours(expandedChildAttributeData: ChildAttributeData, selectedEntitiesSize: Int) {
        // Filtering first builds a separate map, so writing back into values inside forEach does
        // not modify the map being iterated.
        expandedChildAttributeData.values.filter { it.key.endsWith("_hours") }.forEach { (columnName, value) ->
            if (columnName == "labor_hours" || columnName == "equipment_hours") {
                // Only labor and equipment hours are split evenly. For example, 6.0 labor hours
                // across 3 entities becomes 2.0, while a value that is not a Double becomes null.
                val hoursPerAsset = (value as? Double)?.div(selectedEntitiesSize)
                expandedChildAttributeData.values[columnName] = hoursPerAsset
            }
        }
    }

    /**
     * Attributes that reference the cw_account table become read-only both in normal use and in
     * edit mode.
     */
    fun disableAccountAttribute(costAttributes: List<AttributeDefinition>) {
        costAttributes.filter { it.referenceDataTable == "cw_account" }.forEach {
            it.isEditable = false
            it.isEditableInEditMode = false
        }
    }

    fun removeCostRelatedExistingRelationships(newRelationships: List<RelationshipData>) {
        // Holds the distinct parent attribute definition ids, as strings, that serve as bind
        // arguments for the delete below.
        val parentAttributes = newRelationships.map { it.parentAttributeDefinitionId.toString() }.distinct()

        // Uses one placeholder per distinct id, so existing relationships under any of those
        // parents are deleted before the new ones are stored.
        val where =
            "parent_attributedefinition_id IN (${DbUtils.getWhereTokens(parentAttributes.size)})"
        val selectionArgs = DbUtils.getSelectionArgs(parentAttributes)

        RelationshipTable.TABLE.delete(false, where, selectionArgs)
    }
}
