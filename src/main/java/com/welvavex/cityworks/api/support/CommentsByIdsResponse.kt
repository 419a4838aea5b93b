/*
 * Holds a deserialized response whose "Value" field maps string keys to lists of comment records,
 * alongside the shared CityworksResponse fields.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.inspection.CommentRecord
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing "Value" field deserializes to null through its default.
 */
@Serializable
internal data class CommentsByIdsResponse(
    @SerialName("Value") val value: Map<String, List<CommentRecord>>? = null,
) : CityworksResponse()
