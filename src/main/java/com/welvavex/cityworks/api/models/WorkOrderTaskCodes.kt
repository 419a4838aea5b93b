/*
 * Pairs a response code with a task id for JSON under capitalized keys; a key absent from the
 * input stays null.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkOrderTaskCodes(
    @SerialName(value = "ResponseCode") var responseCode: String? = null,
    @SerialName(value = "TaskSid") var taskSid: Int? = null
)
