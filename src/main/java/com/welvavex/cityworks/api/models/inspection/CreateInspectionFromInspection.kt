package com.welvavex.cityworks.api.models.inspection

import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of Inspection/CreateFromParent: an inspection made from the parent inspection.
 */
@Serializable
data class CreateInspectionFromInspection(
    @SerialName("InspTemplateId") var inspTemplateId: Int? = null,
    @SerialName("EntityType") var entityType: String? = null,
    @SerialName("Entity") var entity: WorkOrderEntity? = null,
    @SerialName("UpdateXY") var updateXY: Boolean? = null,
    @SerialName("X") var x: Double? = null,
    @SerialName("Y") var y: Double? = null,
    @SerialName("ParentInspectionId") var parentInspectionId: Int? = null
) : PostInspectionBase()
