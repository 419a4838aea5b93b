/*
 * Hourly encodes as the JSON string "0" and Fixed as "1".
 */
package com.welvavex.cityworks.api.models.costs.inspection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EquipmentRateType {
    @SerialName("0")
    Hourly,
    @SerialName("1")
    Fixed
}
