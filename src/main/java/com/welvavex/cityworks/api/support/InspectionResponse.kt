/*
 * Carries a single-inspection reply whose JSON "Value" field decodes to an InspectionBase, or null
 * when absent.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.InspectionBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InspectionResponse(
    @SerialName("Value")
    val value: InspectionBase? = null
): CityworksResponse()
