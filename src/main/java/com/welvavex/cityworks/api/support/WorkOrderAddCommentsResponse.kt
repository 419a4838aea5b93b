/*
 * Models a CityworksResponse whose JSON "Value" field maps to a nullable string, defaulting to
 * null when the field is missing.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkOrderAddCommentsResponse(
  @SerialName("Value") val value: String? = null
) : CityworksResponse()
