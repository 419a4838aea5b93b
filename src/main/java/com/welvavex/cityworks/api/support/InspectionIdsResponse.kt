/*
 * Holds a CityworksResponse whose "Value" field lists integer inspection ids, which stay null if
 * the key is absent.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InspectionIdsResponse(
    @SerialName("Value")
    val value: List<Int>? = null
) : CityworksResponse()
