/*
 * Models a response whose JSON "Value" field holds a PWModule list, left null when absent.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.entity.PWModule
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EntityGroupsResponse(
    @SerialName("Value")
    val value: List<PWModule>? = null
) : CityworksResponse()
