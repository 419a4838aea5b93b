/*
 * Models one labor cost entry tied to a request as an immutable value that kotlinx.serialization
 * converts to and from JSON. Cost amounts, hours, times and identifiers are plain fields, while
 * the nested LaborCostDetail list and the LaborRateType value are handled by their own
 * serializers.
 */
package com.welvavex.cityworks.api.models.costs.inspection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property is bound to a PascalCase JSON key through SerialName, so a Kotlin property can be
 * renamed freely, but editing a SerialName string changes the wire format. Every property defaults
 * to null, so a key missing from the input decodes as null instead of failing. Times and dates
 * stay as unparsed strings.
 */
@Serializable
data class RequestLaborCost(
    @SerialName("AcctNum")
    val acctNum: String? = null,
    @SerialName("BenefitCost")
    val benefitCost: Double? = null,
    @SerialName("Cost")
    val cost: Double? = null,
    @SerialName("Description")
    val description: String? = null,
    @SerialName("DomainId")
    val domainId: Int? = null,
    @SerialName("FinishTime")
    val finishTime: String? = null,
    @SerialName("GroupName")
    val groupName: String? = null,
    @SerialName("HolidayCost")
    val holidayCost: Double? = null,
    @SerialName("Hours")
    val hours: Double? = null,
    @SerialName("LaborCostDetails")
    val laborCostDetails: List<LaborCostDetail>? = null,
    @SerialName("LaborCostId")
    val laborCostId: Int? = null,
    @SerialName("LaborName")
    val laborName: String? = null,
    @SerialName("LaborSid")
    val laborSid: Int? = null,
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
    @SerialName("RequestId")
    val requestId: Int? = null,
    @SerialName("ShiftDiffCost")
    val shiftDiffCost: Double? = null,
    @SerialName("StandbyCost")
    val standbyCost: Double? = null,
    @SerialName("StartTime")
    val startTime: String? = null,
    @SerialName("TimesheetId")
    val timesheetId: Int? = null,
    @SerialName("TransDate")
    val transDate: String? = null
)
