/*
 * Work duration units, serialized by code; code 0 is the constant Null, not Kotlin null.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WorkDurationUnit {
    @SerialName(value = "0")
    Null,

    @SerialName(value = "1")
    H,

    @SerialName(value = "2")
    D,
}
