/*
 * Holds a CityworksResponse whose JSON "Value" field lists inspection equipment costs; if the key
 * is missing, value stays null.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.costs.inspection.InspectionEquipmentCost
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InspectionEquipmentCostResponse(
    @SerialName("Value")
    val value: List<InspectionEquipmentCost>? = null
) : CityworksResponse()
