/*
 * Deserializes a response whose "Value" field lists work order equipment costs; a missing field
 * yields null, not an empty list.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderEquipmentCost
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WorkOrderEquipmentCostResponse(
    @SerialName("Value")
    val value: List<WorkOrderEquipmentCost>? = null
) : CityworksResponse()
