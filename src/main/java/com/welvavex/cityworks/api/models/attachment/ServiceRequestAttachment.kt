package com.welvavex.cityworks.api.models.attachment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Service Request Attachment information.
 */
@Serializable
data class ServiceRequestAttachment(
    @SerialName("Id") val id: Int? = null,
    @SerialName("RequestId") val requestId: Int? = null,
    @SerialName("AttachedBy") val attachedBy: String? = null,
    @SerialName("AttachedBySid") val attachedBySid: Int? = null,
    @SerialName("Attachment") val attachment: String? = null,
    @SerialName("Comments") val comments: String? = null,
    @SerialName("DateTimeAttached") val dateTimeAttached: String? = null,
)
