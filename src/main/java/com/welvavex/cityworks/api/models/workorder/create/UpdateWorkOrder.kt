package com.welvavex.cityworks.api.models.workorder.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of WorkOrder/Update for an existing work order, named by its id (trackingId) and sid.
 * customFieldValues maps custom field ids to their values.
 */
@Serializable
data class UpdateWorkOrder(
    @SerialName("WorkOrderId") var trackingId: String? = null,
    @SerialName("WorkOrderSid") var workOrderSid: Long? = null,
    @SerialName("CompletedBySid") var completedBySid: Int? = null,
    @SerialName("ProjectSid") var projectSid: Int? = null,
    @SerialName("UnitsAccomplished") var unitsAccomplished: Double? = null,
    @SerialName("UnitsAccompDesc") var unitsAccomplishedDesc: String? = null,
    @SerialName("ProjectedFinishDate") var projectedFinishDate: String? = null,
    @SerialName("ActualStartDate") var actualStartDate: String? = null,
    @SerialName("ActualFinishDate") var actualFinishDate: String? = null,
    @SerialName("Resolution") var resolution: String? = null,
    @SerialName("CustomFieldValues") var customFieldValues: Map<Int, String>? = null
) : PostWorkOrderBase()
