/*
 * Serializable model pairing an optional inspection id, keyed InspectionId, with the inherited
 * LaborCostBase fields.
 */
package com.welvavex.cityworks.api.models.costs.inspection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id defaults to null, so kotlinx Json omits it unless encodeDefaults is set.
 */
@Serializable
data class AddInspectionLaborCost(
    @SerialName("InspectionId")
    var inspectionId: Int? = null
) : LaborCostBase()
