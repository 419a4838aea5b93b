/*
 * Maps a response's "Value" key to a list of RelEmpToField items; a missing key leaves value null.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.relates.RelEmpToField
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RelEmpToFieldResponse(
    @SerialName("Value")
    val value: List<RelEmpToField>? = null,
) : CityworksResponse()
