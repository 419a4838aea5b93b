/*
 * Decodes a serialized response whose "Value" field holds a list of InspQuestion; a missing field
 * leaves value null.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.form.InspQuestion
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InspQuestionResponse(
    @SerialName("Value")
    val value: List<InspQuestion>? = null
) : CityworksResponse()
