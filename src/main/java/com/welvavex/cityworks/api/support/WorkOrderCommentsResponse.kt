/*
 * Deserializes a response whose JSON "Value" object maps strings to strings, null when absent.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Adds only the "Value" field to what CityworksResponse carries.
 */
@Serializable
data class WorkOrderCommentsResponse(
    @SerialName("Value")
    val value: Map<String, String>? = null,
) : CityworksResponse()
