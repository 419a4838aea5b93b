/*
 * Reads a response whose "Value" field holds a list of PWEntity records; if the field is missing,
 * value stays null.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.entity.PWEntity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EntityTypesResponse(
    @SerialName("Value")
    val value: List<PWEntity>? = null
) : CityworksResponse()
