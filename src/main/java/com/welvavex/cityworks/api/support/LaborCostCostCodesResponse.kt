/*
 * Deserializes a reply whose "Value" field carries a list of CostCode entries, extending
 * CityworksResponse.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.costs.inspection.CostCode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Value stays null when the payload omits "Value".
 */
@Serializable
internal data class LaborCostCostCodesResponse(
    @SerialName("Value")
    val value: List<CostCode>? = null,
) : CityworksResponse()
