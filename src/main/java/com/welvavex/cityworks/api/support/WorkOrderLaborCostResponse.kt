/*
 * Holds a reply whose "Value" array carries work order labor cost entries, read by
 * kotlinx.serialization into a CityworksResponse subtype.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderLaborCost
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkOrderLaborCostResponse(
     @SerialName("Value") val value: List<WorkOrderLaborCost>? = null
) : CityworksResponse()
