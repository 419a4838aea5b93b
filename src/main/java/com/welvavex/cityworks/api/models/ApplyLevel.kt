/*
 * Enumerates apply levels that are serialized as the strings "0" to "3", where Null is a real
 * constant, not Kotlin null.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ApplyLevel {
    @SerialName("0")
    Null,
    @SerialName("1")
    Domain,
    @SerialName("2")
    Group,
    @SerialName("3")
    User,
}
