/*
 * Translates output choices to and from string codes "0" through "2" during kotlinx serialization.
 */
package com.welvavex.cityworks.api.models.workorder.templates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class WOOutputType {
    @SerialName("0") WorkOrder,
    @SerialName("1") Map,
    @SerialName("2") WorkOrderAndMap
}
