package com.welvavex.cityworks.api.models.inspection

import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of Inspection/CreateFromWorkOrder: an inspection made from the work order given by id and
 * sid.
 */
@Serializable
data class CreateInspectionFromWorkOrder(
    @SerialName("InspTemplateId") var inspTemplateId: Int? = null,
    @SerialName("EntityType") var entityType: String? = null,
    @SerialName("Entity") var entity: WorkOrderEntity? = null,
    @SerialName("UpdateXY") var updateXY: Boolean? = null,
    @SerialName("X") var x: Double? = null,
    @SerialName("Y") var y: Double? = null,
    @SerialName("Z") var z: Double? = null,
    @SerialName("WorkOrderId") var workOrderId: String? = null,
    @SerialName("WorkOrderSid") var workOrderSid: Long? = null
) : PostInspectionBase()
