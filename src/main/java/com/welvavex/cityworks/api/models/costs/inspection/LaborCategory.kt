/*
 * Maps two labor categories to and from their serialized names.
 */
package com.welvavex.cityworks.api.models.costs.inspection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LaborCategory {
    /**
     * Encoded as the string "0", not by ordinal.
     */
    @SerialName("0")
    Employee,

    @SerialName("1")
    Contractor
}
