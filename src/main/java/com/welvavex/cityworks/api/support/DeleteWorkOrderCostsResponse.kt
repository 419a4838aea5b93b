/*
 * Deserializes a reply whose "Value" JSON field maps integer keys to booleans; if the field is
 * missing, value is null.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("MaxLineLength")
@Serializable
internal data class DeleteWorkOrderCostsResponse(@SerialName("Value") val value: Map<Int, Boolean>? = null) :
    CityworksResponse()
