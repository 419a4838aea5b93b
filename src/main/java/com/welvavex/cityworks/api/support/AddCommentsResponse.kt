/*
 * Decodes an add-comments reply; its "Value" field becomes a CommentRecord, null when absent.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.inspection.CommentRecord
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddCommentsResponse(
    @SerialName("Value") val value: CommentRecord? = null
) : CityworksResponse()
