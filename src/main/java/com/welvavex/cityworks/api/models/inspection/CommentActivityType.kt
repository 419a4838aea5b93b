/*
 * Names the activity kinds a comment can attach to; each is written to JSON as the numeric string
 * in its SerialName, so Inspection becomes "8".
 */
package com.welvavex.cityworks.api.models.inspection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CommentActivityType {
    @SerialName("0")
    Unknown,

    @SerialName("1")
    Request,

    @SerialName("2")
    WorkOrder,

    @SerialName("3")
    CaTask,

    @SerialName("4")
    CaObject,

    @SerialName("5")
    CaCorrection,

    @SerialName("6")
    Project,

    @SerialName("7")
    Contract,

    @SerialName("8")
    Inspection;
}
