/*
 * Maps one labor cost entry from JSON keys Cost, CostCode, Description and LaborCostId; every
 * field is nullable and stays null when its key is absent.
 */
package com.welvavex.cityworks.api.models.costs.inspection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LaborCostDetail(

    @SerialName("Cost")
    val cost: Double? = null,

    @SerialName("CostCode")
    val costCode: String? = null,

    @SerialName("Description")
    val description: String? = null,

    @SerialName("LaborCostId")
    val LaborCostId: Int? = null,
)
