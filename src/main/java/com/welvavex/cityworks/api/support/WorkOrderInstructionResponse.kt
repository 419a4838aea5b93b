package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Value is a map of workOrderId -> instructions.
 */
@Serializable
data class WorkOrderInstructionResponse(
    @SerialName("Value") val value: Map<String, String>? = null,
) : CityworksResponse()
