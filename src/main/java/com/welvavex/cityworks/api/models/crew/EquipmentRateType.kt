/*
 * Equipment rate kinds, serialized as the string codes "0" and "1" rather than constant names.
 */
package com.welvavex.cityworks.api.models.crew

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EquipmentRateType {
    @SerialName("0")
    Hourly,

    @SerialName("1")
    Fixed
}
