/*
 * Decodes a serialized response whose "Value" field holds a list of InspAttachment; a missing
 * field leaves value null.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.attachment.InspAttachment
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InspAttachmentResponse(
    @SerialName("Value")
    val value: List<InspAttachment>? = null
) : CityworksResponse()
