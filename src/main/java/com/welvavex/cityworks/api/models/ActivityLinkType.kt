/*
 * Enumerates link kinds that kotlinx.serialization writes and reads as the numeric strings "0"
 * through "2".
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class ActivityLinkType {
    @SerialName("0")
    Null,
    @SerialName("1")
    Parent,
    @SerialName("2")
    Related,
}
