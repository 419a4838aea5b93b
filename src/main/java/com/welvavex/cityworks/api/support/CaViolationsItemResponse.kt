/*
 * Deserializes a response whose "Value" key holds a list of CaViolationsItem entries, and a
 * missing key leaves value null.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.pll.CaViolationsItem
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaViolationsItemResponse(
    @SerialName(value = "Value") val value: List<CaViolationsItem>? = null
) : CityworksResponse()
