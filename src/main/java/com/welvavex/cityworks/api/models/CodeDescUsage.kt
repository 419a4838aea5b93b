/*
 * Enum whose constants serialize as the strings "0", "1" and "2", set by their SerialName
 * annotations, rather than as their names.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CodeDescUsage {
    @SerialName("0")
    Null,

    @SerialName("1")
    Code,

    @SerialName("2")
    Description,
}
