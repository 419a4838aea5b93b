/*
 * Converts Cityworks inspection and work-order equipment cost records into EquipmentCostJson
 * entries and stores them on a DomainItem as one JSON array under "cw_equipment_json". Both
 * functions normalize each record the same way. Missing ids and quantities become 0, and missing
 * dates become empty strings before JsonUtils converts them from the Cityworks date format.
 * costSid is fixed at 0 and the status is SYNCED. They differ only in the asset link: inspection
 * entries pass entity type and uid by name, while work-order entries also build a costAsset
 * string.
 */
package com.welvavex.unity.cityworks.costs.domainitem

import com.welvavex.cityworks.api.json.EquipmentCostJson
import com.welvavex.cityworks.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderEquipmentCost
import com.welvavex.unity.cityworks.costs.CostOperationStatus
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.util.android.JsonUtils
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Builds one entry per input cost, in input order; an empty list stores an empty JSON array.
 */
fun DomainItem.setInspectionEquipmentCosts(equipmentCostList: List<InspectionEquipmentCost>) {
    val equipmentCostJsonList = mutableListOf<EquipmentCostJson>()

    equipmentCostList.forEach {
        // A missing server id falls back to 0 rather than staying null.
        val costId = it.equipmentCostId ?: 0
        val costSid = 0
        val equipmentSid = it.equipmentSid
        val hours = it.hoursRequired ?: 0.0
        val units = it.unitsRequired ?: 0.0
        val acctNum = it.acctNum ?: ""
        val startDate = it.startDate ?: ""
        val startDateFormatted = JsonUtils.convertFromCityworksDateFormat(startDate)
        val finishDate = it.finishDate ?: ""
        val finishDateFormatted = JsonUtils.convertFromCityworksDateFormat(finishDate)
        // Every entry written here is tagged SYNCED, because it is built directly from the API
        // cost list passed in.
        val syncStatus = CostOperationStatus.SYNCED.toString()
        val entityUid = it.entityUid
        val entityType = it.entityType
        // costAsset is left at its default value
        equipmentCostJsonList.add(
            EquipmentCostJson(
                costId,
                costSid,
                equipmentSid,
                hours,
                units,
                acctNum,
                startDateFormatted,
                finishDateFormatted,
                syncStatus,
                entityType = entityType,
                entityUid = entityUid
            )
        )
    }
    set("cw_equipment_json", Json.encodeToString(ListSerializer(EquipmentCostJson.serializer()), equipmentCostJsonList))
}

/**
 * Same mapping as setInspectionEquipmentCosts, plus a costAsset string describing the linked
 * entity.
 */
fun DomainItem.setWorkOrderEquipmentCosts(equipmentCostList: List<WorkOrderEquipmentCost>) {
    val equipmentCostJsonList = mutableListOf<EquipmentCostJson>()

    equipmentCostList.forEach {
        var costAsset = ""
        // costAsset is filled only when both entityType and entityUid are non-null and non-empty.
        // For example, type "WMAIN" with uid "123" gives {"entityType": "WMAIN", "entityUid":
        // "123"}, while a blank uid leaves costAsset as an empty string.
        if (!it.entityType.isNullOrEmpty() && !it.entityUid.isNullOrEmpty()) {
            costAsset = """{"entityType": "${it.entityType}", "entityUid": "${it.entityUid}"}""".trimIndent()
        }
        val costId = it.equipmentCostId ?: 0
        val costSid = 0
        val equipmentSid = it.equipmentSid
        val hours = it.hoursRequired ?: 0.0
        val units = it.unitsRequired ?: 0.0
        val acctNum = it.acctNum ?: ""
        val startDate = it.startDate ?: ""
        val startDateFormatted = JsonUtils.convertFromCityworksDateFormat(startDate)
        val finishDate = it.finishDate ?: ""
        val finishDateFormatted = JsonUtils.convertFromCityworksDateFormat(finishDate)
        val syncStatus = CostOperationStatus.SYNCED.toString()
        val entityUid = it.entityUid
        val entityType = it.entityType
        // Arguments are positional, so costAsset must stay between syncStatus and entityType to
        // line up with the constructor.
        equipmentCostJsonList.add(
            EquipmentCostJson(
                costId,
                costSid,
                equipmentSid,
                hours,
                units,
                acctNum,
                startDateFormatted,
                finishDateFormatted,
                syncStatus,
                costAsset,
                entityType,
                entityUid
            )
        )
    }
    set("cw_equipment_json", Json.encodeToString(ListSerializer(EquipmentCostJson.serializer()), equipmentCostJsonList))
}
