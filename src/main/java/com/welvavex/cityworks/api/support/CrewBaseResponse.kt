/*
 * Decodes a response whose JSON "Value" key holds a list of CrewBase records, leaving the list
 * null when the key is absent.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.crew.CrewBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrewBaseResponse(
    @SerialName("Value") val value: List<CrewBase>? = null
) : CityworksResponse()
