/*
 * Maps the JSON "Value" array to a list of ProblemLeafBase items, defaulting to null when absent,
 * as a subtype of CityworksResponse.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.ProblemLeafBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServiceRequestTemplatesResponse(
    @SerialName("Value")
    val value: List<ProblemLeafBase>? = null
) : CityworksResponse()
