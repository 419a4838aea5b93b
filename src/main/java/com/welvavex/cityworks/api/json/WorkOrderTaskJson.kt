package com.welvavex.cityworks.api.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a task linked to a work order.
 *
 * Every field is nullable and defaults to null when it is absent from the JSON.
 */
@Serializable
data class WorkOrderTaskJson(
    @SerialName("task_description") val taskDescription: String? = null,
    @SerialName("task_assigned_to") val taskAssignedTo: Int? = null,
    @SerialName("task_assigned_to_name") val taskAssignedToName: String? = null,
    @SerialName("task_actual_start_date") val taskActualStartDate: String? = null,
    @SerialName("task_actual_finish_date") val taskActualFinishDate: String? = null,
    @SerialName("task_response") val taskResponse: String? = null,
    @SerialName("task_comments") val taskComments: String? = null,
    @SerialName("task_status") val taskStatus: String? = null,
    @SerialName("wo_task_id") val woTaskId: Int? = null,
    @SerialName("task_sid") val taskSid: Int? = null,
)
