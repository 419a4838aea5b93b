/*
 * Holds a deserialized response whose JSON "Value" array becomes a list of ProblemQA entries, left
 * null when the key is missing.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.ProblemQA
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServiceRequestTemplateQaResponse(
    @SerialName("Value")
    val value: List<ProblemQA>? = null
) : CityworksResponse()
