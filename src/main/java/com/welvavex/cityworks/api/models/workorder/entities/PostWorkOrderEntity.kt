/*
 * Holds the fields of a work order entity request as a kotlinx.serialization data class, and every
 * property defaults to null so callers can set only what they need.
 */
package com.welvavex.cityworks.api.models.workorder.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PostWorkOrderEntity (
    @SerialName("WorkOrderId")
    var workOrderId: String? = null,
    @SerialName("WorkOrderSid")
    var workOrderSid: Long? = null,
    @SerialName("EntityType")
    var entityType: String? = null,
    @SerialName("EntityUids")
    var entityUids: List<String>? = null,
    @SerialName("UpdateXY")
    var updateXY: Boolean? = null,
    @SerialName("Facility_Id")
    var facility_Id: String? = null,
    @SerialName("Level_Id")
    var level_Id: String? = null
)
