/*
 * Converts Cityworks work-order material cost records into MaterialCostJson entries and stores
 * them on a DomainItem as a JSON array under "cw_material_json". Null ids and units become 0, and
 * the transaction date is converted from the Cityworks date format. costSid is 0, each entry is
 * SYNCED, and costAsset holds the entity type and uid only when both are non-empty.
 */
package com.welvavex.unity.cityworks.costs.domainitem

import com.welvavex.cityworks.api.json.MaterialCostJson
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.unity.cityworks.costs.CostOperationStatus
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.util.android.JsonUtils
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

fun DomainItem.setWorkOrderMaterialCost(materialCostList: List<WorkOrderMaterialCost>) {
    val materialCostJsonList = mutableListOf<MaterialCostJson>()

    materialCostList.forEach {
        var costAsset = ""
        if (!it.entityType.isNullOrEmpty() && !it.entityUid.isNullOrEmpty()) {
            costAsset = """{"entityType": "${it.entityType}", "entityUid": "${it.entityUid}"}""".trimIndent()
        }
        val costId = it.materialCostId ?: 0
        val costSid = 0
        val materialSid = it.materialSid
        // Unlike the labor and equipment mappings, acctNum and description get no empty-string
        // default, so null values reach MaterialCostJson unchanged.
        val acctNum = it.acctNum
        val transDate = it.transDate ?: ""

        val transDateFormatted = JsonUtils.convertFromCityworksDateFormat(transDate)
        val units = it.unitsRequired ?: 0.0
        val description = it.description
        val syncStatus = CostOperationStatus.SYNCED.toString()
        val entityUid = it.entityUid
        val entityType = it.entityType
        materialCostJsonList.add(
            MaterialCostJson(
                costId,
                costSid,
                materialSid,
                acctNum,
                transDateFormatted,
                units,
                description,
                syncStatus,
                costAsset,
                entityType,
                entityUid
            )
        )
    }
    set("cw_material_json", Json.encodeToString(ListSerializer(MaterialCostJson.serializer()), materialCostJsonList))
}
