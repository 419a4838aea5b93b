/*
 * Decodes a response whose JSON "Value" key holds a list of integers, leaving the list null when
 * the key is missing.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrewIdsByEmployeeResponse(
    @SerialName("Value") val value: List<Int>? = null
) : CityworksResponse()
