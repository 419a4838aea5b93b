/*
 * Holds a deserialized response whose JSON "Value" key maps to a list of WOTask items; the list is
 * null when that key is absent.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.WOTask
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WOTaskResponse(
    @SerialName("Value")
    val value: List<WOTask>? = null
) : CityworksResponse()
