/*
 * Serializable response that maps the "Value" JSON field to one nullable InspAttachment, left null
 * when the field is absent.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.attachment.InspAttachment
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InspAddAttachmentResponse(
    @SerialName("Value")
    val value: InspAttachment? = null,
) : CityworksResponse() {
}
