/*
 * Activity kinds that either end of a link can hold, encoded as digit strings.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ActivityLinkActivityType {
    /**
     * A real constant for "0", unlike a null property.
     */
    @SerialName("0")
    Null,

    @SerialName("1")
    Case,

    @SerialName("2")
    Inspection,

    @SerialName("3")
    ServiceRequest,

    @SerialName("4")
    WorkOrder,

    @SerialName("5")
    WIPCase,
}
