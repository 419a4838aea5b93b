/*
 * Deserializes a response whose "Value" JSON field holds work order material costs, left null when
 * that field is missing.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderMaterialCost
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkOrderMaterialCostResponse(
	@SerialName("Value")
	val value: List<WorkOrderMaterialCost>? = null
) : CityworksResponse()
