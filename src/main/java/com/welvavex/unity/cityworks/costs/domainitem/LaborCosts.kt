/*
 * Turns Cityworks labor cost records from inspections, work orders and service requests into
 * LaborCostJson entries and saves them on a DomainItem as a JSON array under "cw_labor_json". All
 * three functions share one normalization. Null ids and hours become 0, and null account numbers,
 * descriptions and dates become empty strings. Dates pass through
 * JsonUtils.convertFromCityworksDateFormat, costSid is 0, the fifth constructor argument is null
 * and the status is SYNCED. They differ in the asset link: inspection entries carry entity type
 * and uid, work-order entries also build costAsset, and service-request entries carry an empty
 * costAsset with no entity fields.
 */
package com.welvavex.unity.cityworks.costs.domainitem

import com.welvavex.cityworks.api.json.LaborCostJson
import com.welvavex.cityworks.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.RequestLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.unity.cityworks.costs.CostOperationStatus
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.util.android.JsonUtils
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Produces one entry per labor cost, in input order; an empty input list is stored as an empty
 * JSON array.
 */
fun DomainItem.setInspectionLaborCosts(laborCostList: List<InspectionLaborCost>) {
    val laborCostJsonList = mutableListOf<LaborCostJson>()

    laborCostList.forEach {
        val costId = it.laborCostId ?: 0
        val costSid = 0
        val laborSid = it.laborSid
        // A missing hours value is recorded as 0.0 hours rather than null.
        val hours = it.hours ?: 0.0
        val acctNum = it.acctNum ?: ""
        val startDate = it.startDate ?: ""
        val startDateFormatted = JsonUtils.convertFromCityworksDateFormat(startDate)
        val finishDate = it.finishDate ?: ""
        val finishDateFormatted = JsonUtils.convertFromCityworksDateFormat(finishDate)
        val description = it.description ?: ""
        val syncStatus = CostOperationStatus.SYNCED.toString()
        val entityUid = it.entityUid
        val entityType = it.entityType
        // costAsset is left at its default value
        laborCostJsonList.add(
            LaborCostJson(
                costId,
                costSid,
                laborSid,
                hours,
                null,
                acctNum,
                startDateFormatted,
                finishDateFormatted,
                description,
                syncStatus,
                entityType = entityType,
                entityUid = entityUid
            )
        )
    }
    set("cw_labor_json", Json.encodeToString(ListSerializer(LaborCostJson.serializer()), laborCostJsonList))
}

/**
 * Same mapping as setInspectionLaborCosts, plus a costAsset string naming the linked entity.
 */
fun DomainItem.setWorkorderLaborCosts(laborCostList: List<WorkOrderLaborCost>) {
    val laborCostJsonList = mutableListOf<LaborCostJson>()

    laborCostList.forEach {
        var costAsset = ""
        // Both entityType and entityUid must be non-empty to build costAsset; if either is null or
        // blank, costAsset stays an empty string.
        if (!it.entityType.isNullOrEmpty() && !it.entityUid.isNullOrEmpty()) {
            costAsset = """{"entityType": "${it.entityType}", "entityUid": "${it.entityUid}"}""".trimIndent()
        }

        val costId = it.laborCostId ?: 0
        val costSid = 0
        val laborSid = it.laborSid
        val hours = it.hours ?: 0.0
        val acctNum = it.acctNum ?: ""
        val startDate = it.startDate ?: ""
        val startDateFormatted = JsonUtils.convertFromCityworksDateFormat(startDate)
        val finishDate = it.finishDate ?: ""
        val finishDateFormatted = JsonUtils.convertFromCityworksDateFormat(finishDate)
        val description = it.description ?: ""
        val syncStatus = CostOperationStatus.SYNCED.toString()
        val entityUid = it.entityUid
        val entityType = it.entityType
        // costAsset sits positionally between syncStatus and entityType; reordering these
        // arguments would put the strings into the wrong fields.
        laborCostJsonList.add(
            LaborCostJson(
                costId,
                costSid,
                laborSid,
                hours,
                null,
                acctNum,
                startDateFormatted,
                finishDateFormatted,
                description,
                syncStatus,
                costAsset,
                entityType,
                entityUid
            )
        )
    }
    set("cw_labor_json", Json.encodeToString(ListSerializer(LaborCostJson.serializer()), laborCostJsonList))
}

/**
 * Service-request labor carries no entity link here, so costAsset is always an empty string and
 * the entity fields are left at their constructor defaults.
 */
fun DomainItem.setServiceRequestLaborCosts(laborCostList: List<RequestLaborCost>) {
    val laborCostJsonList = mutableListOf<LaborCostJson>()

    laborCostList.forEach {
        val costAsset = ""
        val costId = it.laborCostId ?: 0
        val costSid = 0
        val laborSid = it.laborSid
        val hours = it.hours ?: 0.0
        val acctNum = it.acctNum ?: ""
        // RequestLaborCost exposes startTime and finishTime rather than startDate and finishDate.
        // They are defaulted and converted with the same Cityworks date helper.
        val startDate = it.startTime ?: ""
        val startDateFormatted = JsonUtils.convertFromCityworksDateFormat(startDate)
        val finishDate = it.finishTime ?: ""
        val finishDateFormatted = JsonUtils.convertFromCityworksDateFormat(finishDate)
        val description = it.description ?: ""
        val syncStatus = CostOperationStatus.SYNCED.toString()

        // costAsset is the last positional argument passed; entityType and entityUid are not
        // supplied.
        laborCostJsonList.add(
            LaborCostJson(
                costId,
                costSid,
                laborSid,
                hours,
                null,
                acctNum,
                startDateFormatted,
                finishDateFormatted,
                description,
                syncStatus,
                costAsset
            )
        )
    }
    set("cw_labor_json", Json.encodeToString(ListSerializer(LaborCostJson.serializer()), laborCostJsonList))
}
