package com.welvavex.cityworks.api.models.workorder.create

import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of WorkOrder/CreateFromServiceRequest: a work order made from the service request whose id
 * is requestId.
 */
@Serializable
data class CreateWOFromServiceRequest(
    @SerialName("ApplyToEntity") var applyToEntity: String? = null,
    @SerialName("RequestId") var requestId: Int? = null,
    @SerialName("WOTemplateId") var wotemplate: String? = null,
    @SerialName("Entities") var entities: List<WorkOrderEntity>? = null
) : PostWorkOrderBase()
