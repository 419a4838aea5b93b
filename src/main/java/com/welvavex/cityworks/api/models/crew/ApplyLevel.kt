/*
 * Names four levels, which kotlinx.serialization encodes as the strings "0" through "3".
 */
package com.welvavex.cityworks.api.models.crew

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ApplyLevel {
    /**
     * Null is an ordinary enum constant written as "0", not a JSON null.
     */
    @SerialName("0")
    Null,

    @SerialName("1")
    Domain,

    @SerialName("2")
    Group,

    @SerialName("3")
    User
}
