/*
 * Serializes repeat settings as string codes "0" to "2" instead of constant names.
 */
package com.welvavex.cityworks.api.models.workorder.templates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class RepeatType {
    @SerialName("0") NEVER,
    @SerialName("1") ONCE,
    @SerialName("2") EVERY
}
