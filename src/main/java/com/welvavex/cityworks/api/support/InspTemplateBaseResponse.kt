/*
 * Deserializable CityworksResponse subtype that carries a list of InspTemplateBase items read from
 * the JSON key Value.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.InspTemplateBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the Value key is absent, the default makes value null rather than an empty list.
 */
@Serializable
data class InspTemplateBaseResponse(
    @SerialName("Value") val value: List<InspTemplateBase>? = null
) : CityworksResponse()
