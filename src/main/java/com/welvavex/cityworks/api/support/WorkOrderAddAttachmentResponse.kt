/*
 * Holds the single WOAttachment under a deserialized response's "Value" key, which is null when
 * that key is absent.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.attachment.WOAttachment
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkOrderAddAttachmentResponse(
    @SerialName("Value")
    val value: WOAttachment? = null
): CityworksResponse()
