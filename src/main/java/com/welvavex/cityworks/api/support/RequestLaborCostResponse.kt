package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.costs.inspection.RequestLaborCost
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Data model representing the service request labor cost.
 */
@Serializable
internal data class RequestLaborCostResponse(
    @SerialName("Value") val value: List<RequestLaborCost>? = null
) : CityworksResponse()
