/*
 * Deserializes a response whose "Value" field is a CodeDesc list, or null when that field is
 * absent.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.CodeDesc
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CodeDescResponse(
    @SerialName("Value")
    val value: List<CodeDesc>? = null
) : CityworksResponse()
