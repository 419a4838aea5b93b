/*
 * Holds the fields of an inspection labor cost as a kotlinx.serialization model, with each
 * property mapped to a capitalized JSON key through SerialName. Every property is mutable and
 * nullable; the employee flags default to false, description to an empty string, and the rest to
 * null. Dates stay plain strings, so no parsing or format check happens here.
 */
package com.welvavex.cityworks.api.models.costs.inspection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because Json omits values equal to their defaults unless encodeDefaults is set, unset flags and
 * nulls are left out of the encoded output; a subclass marked Serializable also carries these
 * inherited properties.
 */
@Serializable
open class LaborCostBase(
    @SerialName("AcctNum")
    var acctNum: String? = null,
    @SerialName("Description")
    var description: String? = "",
    @SerialName("EmployeeBenefit")
    var employeeBenefit: Boolean? = false,
    @SerialName("EmployeeHoliday")
    var employeeHoliday: Boolean? = false,
    @SerialName("EmployeeOther")
    var employeeOther: Boolean? = false,
    @SerialName("EmployeeOverhead")
    var employeeOverhead: Boolean? = false,
    @SerialName("EmployeeOvertime")
    var employeeOvertime: Boolean? = false,
    @SerialName("EmployeeRegular")
    var employeeRegular: Boolean? = false,
    @SerialName("EmployeeShiftDiff")
    var employeeShiftDiff: Boolean? = false,
    @SerialName("EmployeeSids")
    var employeeSids: List<Int>? = null,
    @SerialName("EmployeeStandby")
    var employeeStandby: Boolean? = false,
    @SerialName("FinishDate")
    var finishDate: String? = null,
    @SerialName("Hours")
    var hours: Double? = null,
    @SerialName("StartDate")
    var startDate: String? = null,
    @SerialName("EntityType")
    var entityType: String? = null,
    @SerialName("EntityUid")
    var entityUid: String? = null
)
