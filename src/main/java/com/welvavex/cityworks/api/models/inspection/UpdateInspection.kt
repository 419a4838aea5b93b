package com.welvavex.cityworks.api.models.inspection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of Inspection/Update for an existing inspection.
 */
@Serializable
data class UpdateInspection(
    @SerialName("InspectionId") var inspectionId: Int? = null,
    @SerialName("InspectedByEmployeeSid") var inspectedByEmployeeSid: Int? = null,
    @SerialName("InspectionDate") var inspectionDate: String? = null,
    @SerialName("InspectionTemplate_Id") var inspectionTemplate_Id: Int? = null,
    @SerialName("ActualFinishDate") var actualFinishDate: String? = null,
    @SerialName("ProjectedFinishDate") var projectedFinishDate: String? = null,
    @SerialName("Resolution") var resolution: String? = null
) : PostInspectionBase()
