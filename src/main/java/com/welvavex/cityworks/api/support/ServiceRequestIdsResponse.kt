/*
 * Reads a response whose "Value" field holds a list of integers, and leaves it null when the field
 * is absent.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ServiceRequestIdsResponse(
    @SerialName("Value") val value: List<Int>? = null,
) : CityworksResponse()
