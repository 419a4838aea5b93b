package com.welvavex.cityworks.api.models.workorder.create

import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of WorkOrder/CreateFromParent: a work order made from the parent work order given by id
 * and sid.
 */
@Serializable
data class CreateWOFromWorkOrder(
    @SerialName("ParentWorkOrderId") var parentTrackingId: String? = null,
    @SerialName("ParentWorkOrderSid") var parentWorkOrderSid: Long? = null,
    @SerialName("WOTemplateId") var wotemplate: String? = null,
    @SerialName("ApplyToEntity") var applyToEntity: String? = null,
    @SerialName("Entities") var entities: List<WorkOrderEntity>? = null
) : PostWorkOrderBase()
