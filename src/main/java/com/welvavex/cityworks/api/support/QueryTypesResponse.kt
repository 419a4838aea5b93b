/*
 * Maps a response's "Value" key to a string list, null when the key is absent.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QueryTypesResponse(
    @SerialName("Value")
    val value: List<String>? = null,
) : CityworksResponse()
