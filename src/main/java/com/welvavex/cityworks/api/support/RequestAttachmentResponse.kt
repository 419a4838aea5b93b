package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.attachment.ServiceRequestAttachment
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Internal wrapper object to parse the "Value" array for Service Request Attachments.
 */
@Serializable
internal data class RequestAttachmentResponse(
    @SerialName("Value")      val value: List<ServiceRequestAttachment>? = null
) : CityworksResponse()
