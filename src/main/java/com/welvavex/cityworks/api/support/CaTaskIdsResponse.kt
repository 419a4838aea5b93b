/*
 * Deserializes a response whose "Value" key holds a list of Long numbers; value stays null when
 * the key is absent.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaTaskIdsResponse(
    @SerialName("Value")
    val value: List<Long>? = null
) : CityworksResponse()
