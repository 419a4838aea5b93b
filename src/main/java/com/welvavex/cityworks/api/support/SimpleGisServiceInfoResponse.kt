/*
 * Deserializes a response's "Value" array into SimpleGisServiceInfo items, leaving the list null
 * when that key is absent.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.SimpleGisServiceInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SimpleGisServiceInfoResponse(
    @SerialName("Value") val value: List<SimpleGisServiceInfo>? = null
) : CityworksResponse()
