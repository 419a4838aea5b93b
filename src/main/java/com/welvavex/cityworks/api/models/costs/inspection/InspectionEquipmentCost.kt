/*
 * Holds one equipment cost record tied to an inspection as a kotlinx.serialization model, with
 * each Kotlin property mapped to a PascalCase JSON key such as AcctNum or EquipmentCostId.
 */
package com.welvavex.cityworks.api.models.costs.inspection

import com.welvavex.cityworks.api.models.costs.CostUsage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so decoding accepts JSON missing any key;
 * whether nulls are written back depends on the Json instance's encodeDefaults and explicitNulls
 * settings. Dates stay plain strings with no parsing, while RateType and UsageType decode through
 * their own types' serializers.
 */
@Serializable
data class InspectionEquipmentCost(
    @SerialName("AcctNum") var acctNum: String? = null,
    @SerialName("Cost") var cost: Double? = null,
    @SerialName("Description") var description: String? = null,
    @SerialName("DomainId") var domainId: Int? = null,
    @SerialName("EntityType") var entityType: String? = null,
    @SerialName("EntityUid") var entityUid: String? = null,
    @SerialName("EquipmentCostId") var equipmentCostId: Int? = null,
    @SerialName("EquipmentSid") var equipmentSid: Int? = null,
    @SerialName("EquipmentUid") var equipmentUid: String? = null,
    @SerialName("FinishDate") var finishDate: String? = null,
    @SerialName("HoursRequired") var hoursRequired: Double? = null,
    @SerialName("InspectionId") var inspectionId: Int? = null,
    @SerialName("RateType") var rateType: EquipmentRateType? = null,
    @SerialName("ReserveTransId") var reserveTransId: Int? = null,
    @SerialName("Source") var source: String? = null,
    @SerialName("StartDate") var startDate: String? = null,
    @SerialName("TransDate") var transDate: String? = null,
    @SerialName("UnitsRequired") var unitsRequired: Double? = null,
    @SerialName("UsageType") var usageType: CostUsage? = null
)
