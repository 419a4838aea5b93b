/*
 * Reads a response whose "Value" field maps integer keys to strings, and leaves it null when the
 * field is absent.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ServiceRequestCommentsByIdsResponse(
    @SerialName("Value") val value: Map<Int, String>? = null,
) : CityworksResponse()
