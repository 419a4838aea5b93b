/*
 * Models a response whose JSON "Value" field maps string keys to PWEntity lists, where the map and
 * each list may be null.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.entity.PWEntity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EntityPwEntitiesResponse(
    @SerialName("Value")
    val value: Map<String, List<PWEntity>?>? = null
) : CityworksResponse()
