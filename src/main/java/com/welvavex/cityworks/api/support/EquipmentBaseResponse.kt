/*
 * Reads a response whose "Value" field holds EquipmentBase records; a missing or null field leaves
 * value null, so callers must check it.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.crew.EquipmentBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EquipmentBaseResponse(
    @SerialName("Value")
    val value: List<EquipmentBase>? = null
) : CityworksResponse()
