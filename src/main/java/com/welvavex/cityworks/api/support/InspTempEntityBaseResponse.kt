/*
 * Deserializable CityworksResponse subtype that carries a list of InspTempEntityBase items read
 * from the JSON key Value.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.InspTempEntityBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the Value key is absent, the default makes value null rather than an empty list.
 */
@Serializable
data class InspTempEntityBaseResponse(
    @SerialName("Value") val value: List<InspTempEntityBase>? = null
) : CityworksResponse()
