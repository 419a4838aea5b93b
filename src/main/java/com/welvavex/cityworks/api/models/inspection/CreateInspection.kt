package com.welvavex.cityworks.api.models.inspection

import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of Inspection/Create: a standalone inspection on one entity at X/Y.
 */
@Serializable
data class CreateInspection(
    @SerialName("InspTemplateId") var inspTemplateId: Int? = null,
    @SerialName("EntityType") var entityType: String? = null,
    @SerialName("Entity") var entity: WorkOrderEntity? = null,
    @SerialName("UpdateXY") var updateXY: Boolean? = null,
    @SerialName("X") var x: Double? = null,
    @SerialName("Y") var y: Double? = null
) : PostInspectionBase()
