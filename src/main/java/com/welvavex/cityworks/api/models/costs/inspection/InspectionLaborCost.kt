/*
 * Holds one inspection labor cost record as a kotlinx.serialization data class, mapping each
 * PascalCase JSON key to a camelCase property through SerialName. Every property is nullable and
 * defaults to null, so a payload missing any key still decodes. Dates stay as raw strings, and the
 * cost parts are kept as separate values with no total computed here.
 */
package com.welvavex.cityworks.api.models.costs.inspection

import com.welvavex.cityworks.api.models.costs.CostUsage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The nested LaborCostDetail list and the LaborCategory, LaborRateType and CostUsage types must
 * themselves be serializable for this class to compile. The inspectionId property is the only var,
 * so it is the only field that can be reassigned after decoding; every other change needs copy().
 */
@Serializable
data class InspectionLaborCost(
    @SerialName("AcctNum")
    val acctNum: String? = null,
    @SerialName("BenefitCost")
    val benefitCost: Double? = null,
    @SerialName("ContractorNumber")
    val contractorNumber: String? = null,
    @SerialName("Cost")
    val cost: Double? = null,
    @SerialName("Description")
    val description: String? = null,
    @SerialName("DomainId")
    val domainId: Int? = null,
    @SerialName("EntityType")
    val entityType: String? = null,
    @SerialName("EntityUid")
    val entityUid: String? = null,
    @SerialName("FinishDate")
    val finishDate: String? = null,
    @SerialName("GroupName")
    val groupName: String? = null,
    @SerialName("HolidayCost")
    val holidayCost: Double? = null,
    @SerialName("Hours")
    val hours: Double? = null,
    @SerialName("InspectionId")
    var inspectionId: Int? = null,
    @SerialName("LaborCostDetails")
    val laborCostDetails: List<LaborCostDetail>? = null,
    @SerialName("LaborCostId")
    val laborCostId: Int? = null,
    @SerialName("LaborName")
    val laborName: String? = null,
    @SerialName("LaborSid")
    val laborSid: Int? = null,
    @SerialName("LaborType")
    val laborType: LaborCategory? = null,
    @SerialName("OccupationCode")
    val occupationCode: String? = null,
    @SerialName("OccupationId")
    val occupationId: Int? = null,
    @SerialName("OtherCost")
    val otherCost: Double? = null,
    @SerialName("OverheadCost")
    val overheadCost: Double? = null,
    @SerialName("OvertimeCost")
    val overtimeCost: Double? = null,
    @SerialName("RateType")
    val rateType: LaborRateType? = null,
    @SerialName("RegularCost")
    val regularCost: Double? = null,
    @SerialName("ShiftDiffCost")
    val shiftDiffCost: Double? = null,
    @SerialName("StandbyCost")
    val standbyCost: Double? = null,
    @SerialName("StartDate")
    val startDate: String? = null,
    @SerialName("TimesheetId")
    val timesheetId: Int? = null,
    @SerialName("TransDate")
    val transDate: String? = null,
    @SerialName("UsageType")
    val usageType: CostUsage? = null
)
