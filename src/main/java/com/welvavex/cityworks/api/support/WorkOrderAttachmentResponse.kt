/*
 * Models a CityworksResponse whose JSON "Value" array decodes into a list of WOAttachment items,
 * leaving value null when the field is missing.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.attachment.WOAttachment
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkOrderAttachmentResponse(
  @SerialName("Value") val value: List<WOAttachment>? = null
) : CityworksResponse()
