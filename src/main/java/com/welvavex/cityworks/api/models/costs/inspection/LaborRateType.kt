/*
 * Names five labor rate kinds, which kotlinx.serialization writes as the numeric strings "0"
 * through "4" instead of the constant names.
 */
package com.welvavex.cityworks.api.models.costs.inspection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LaborRateType {
    @SerialName("0")
    Hourly,

    @SerialName("1")
    Overtime,

    @SerialName("2")
    Emergency,

    @SerialName("3")
    Fixed,

    @SerialName("4")
    PerUnit
}
