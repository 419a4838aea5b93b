package com.welvavex.cityworks.api.models.workorder.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Update Work Order Entity fields
 */
@Serializable
class UpdateWorkOrderEntity(
    @SerialName("EntityType")
    var entityType: String? = null,
    @SerialName("EntityUid")
    var entityUid: String? = null,
    @SerialName("WorkComplete")
    var workComplete: Boolean? = null,
    @SerialName("WorkOrderId")
    var workOrderId: String? = null,
    @SerialName("WorkOrderSid")
    var workOrderSid: Long? = null,
    @SerialName("Facility_Id")
    var facility_Id: String? = null,
    @SerialName("Level_Id")
    var level_Id: String? = null,
)
