/*
 * Extends EquipmentCostBase with an optional InspectionId, serialized under that name and null by
 * default.
 */
package com.welvavex.cityworks.api.models.costs.inspection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddInspectionEquipmentCost(
    @SerialName("InspectionId")
    var inspectionId: Int? = null
): EquipmentCostBase()
