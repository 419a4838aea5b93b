/*
 * Deserializes a response whose JSON "Value" field maps integer keys to booleans.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Value defaults to null, so a response without "Value" still deserializes.
 */
@Serializable
data class DeleteRequestCostsResponse(
    @SerialName("Value")
    val value: Map<Int, Boolean>? = null
) : CityworksResponse()
