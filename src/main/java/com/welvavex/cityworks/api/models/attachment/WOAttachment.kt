/*
 * Holds one attachment record, decoded from and encoded to JSON with kotlinx.serialization, with
 * each @SerialName mapping a PascalCase key to a Kotlin property. Every property is nullable and
 * defaults to null, so a payload that omits any key still decodes.
 */
package com.welvavex.cityworks.api.models.attachment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The timestamp stays a plain String, so any date parsing has to happen after decoding. The
 * attachmentType property compiles only because AttachmentFileType must itself be serializable.
 */
@Serializable
data class WOAttachment(
    @SerialName("Id")
    val id: Int? = null,

    @SerialName("TaskName")
    val taskName: String? = null,

    @SerialName("WorkOrderId")
    val workOrderId: String? = null,

    @SerialName("WorkOrderSid")
    val workOrderSid: Long? = null,

    @SerialName("WOTaskId")
    val woTaskId: Int? = null,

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
