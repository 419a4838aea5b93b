package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.costs.inspection.InspectionLaborCost
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Internal Response class that wraps model class objects returned from Cityworks APIs.
 */
@Serializable
internal data class InspectionLaborCostResponse(
    @SerialName("Value")
    val value: List<InspectionLaborCost>? = null
) : CityworksResponse()
