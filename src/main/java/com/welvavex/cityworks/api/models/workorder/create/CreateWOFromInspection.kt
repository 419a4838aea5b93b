package com.welvavex.cityworks.api.models.workorder.create

import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of WorkOrder/CreateFromInspection: a work order made from the inspection.
 */
@Serializable
data class CreateWOFromInspection(
    @SerialName("ApplyToEntity") var applyToEntity: String? = null,
    @SerialName("InspectionId") var inspectionId: Int? = null,
    @SerialName("WOTemplateId") var wotemplate: String? = null,
    @SerialName("Entities") var entities: List<WorkOrderEntity>? = null
) : PostWorkOrderBase()
