/*
 * Holds one equipment cost record charged against a work order, as a mutable kotlinx.serialization
 * data class whose properties mirror the API's JSON keys.
 */
package com.welvavex.cityworks.api.models.costs.inspection

import com.welvavex.cityworks.api.models.costs.CostUsage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkOrderEquipmentCost(
    @SerialName("AcctNum")
    var acctNum: String? = null,
    @SerialName("Cost")
    var cost: Double? = null,
    @SerialName("Description")
    var description: String? = null,
    @SerialName("DomainId")
    var domainId: Int? = null,
    @SerialName("EntityType")
    var entityType: String? = null,
    @SerialName("EntityUid")
    var entityUid: String? = null,
    @SerialName("EquipmentCostId")
    var equipmentCostId: Int? = null,
    @SerialName("EquipmentSid")
    var equipmentSid: Int? = null,
    @SerialName("EquipmentUid")
    var equipmentUid: String? = null,
    @SerialName("FinishDate")
    var finishDate: String? = null,
    @SerialName("HoursRequired")
    var hoursRequired: Double? = null,
    @SerialName("RateType")
    var rateType: EquipmentRateType? = null,
    @SerialName("ReserveTransId")
    var reserveTransId: Int? = null,
    @SerialName("Source")
    var source: String? = null,
    @SerialName("StartDate")
    var startDate: String? = null,
    @SerialName("TaskName")
    var taskName: String? = null,
    @SerialName("TransDate")
    var transDate: String? = null,
    @SerialName("UnitsRequired")
    var unitsRequired: Double? = null,
    @SerialName("UsageType")
    var usageType: CostUsage? = null,
    @SerialName("WorkOrderId")
    var workOrderId: String? = null,
    @SerialName("WorkOrderSid")
    var workOrderSid: Long? = null,
    @SerialName("WOTaskId")
    var woTaskId: Int? = null
)
