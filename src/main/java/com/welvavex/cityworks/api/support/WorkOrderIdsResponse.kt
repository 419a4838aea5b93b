package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Value is an array of Cityworks workOrderId strings.
 */
@Serializable
data class WorkOrderIdsResponse(
    @SerialName("Value") val value: List<String>? = null,
) : CityworksResponse()
