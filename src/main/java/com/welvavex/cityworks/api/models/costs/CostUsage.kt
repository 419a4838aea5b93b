/*
 * Cost usage kinds that kotlinx serialization writes and reads as the strings "0" to "3", not as
 * constant names.
 */
package com.welvavex.cityworks.api.models.costs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CostUsage {
    @SerialName("0")
    Actual,
    @SerialName("1")
    Projected,
    @SerialName("2")
    Template,
    @SerialName("3")
    Reported
}
