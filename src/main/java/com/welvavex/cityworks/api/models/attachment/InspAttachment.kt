/*
 * Models one attachment record linked to an inspection, decoded and encoded with
 * kotlinx.serialization under the PascalCase keys named by each SerialName.
 */
package com.welvavex.cityworks.api.models.attachment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All properties default to null, so JSON lacking any key still decodes; the attachment date stays
 * a raw string, unparsed.
 */
@Serializable
data class InspAttachment(

    @SerialName("Id")
    val id: Int? = null,

    @SerialName("InspectionId")
    val inspectionId: Int? = null,
    @SerialName("AttachedBy")
    val attachedBy: String? = null,

    @SerialName("Description")
    val description: String? = null,

    @SerialName("Title")
    val title: String? = null,

    @SerialName("AttachedBySid")
    val attachedBySid: Int? = null,

    @SerialName("Attachment")
    val attachment: String? = null,

    @SerialName("AttachmentType")
    val attachmentType: AttachmentFileType? = null,

    @SerialName("Comments")
    val comments: String? = null,

    @SerialName("DateTimeAttached")
    val dateTimeAttached: String? = null

)
