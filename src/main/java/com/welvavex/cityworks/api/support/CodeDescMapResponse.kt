/*
 * Deserializes a response whose "Value" field maps string keys to CodeDesc lists, or holds null
 * when that field is absent.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.CodeDesc
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CodeDescMapResponse(
    @SerialName("Value")
    val value: Map<String, List<CodeDesc>>? = null
) : CityworksResponse()
