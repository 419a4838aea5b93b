/*
 * Holds one uploaded-file record read from or written to JSON through kotlinx.serialization,
 * mapping each PascalCase key such as "ReldocsId" onto a camelCase property. Every property is a
 * nullable var that defaults to null, so any key missing from the input decodes as null rather
 * than failing.
 */
package com.welvavex.cityworks.api.models.pll

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The date stays a raw String and is not parsed. Tags decodes as a list of
 * AttachmentActivityTagsItem elements.
 */
@Serializable
data class ViewDataUploadFilesResult(
    @SerialName("AttachedBy")
    var attachedBy: String? = null,
    @SerialName("CaObjectId")
    var caObjectId: Long? = null,
    @SerialName("CaReceiptId")
    var caReceiptId: Long? = null,
    @SerialName("CaTaskId")
    var caTaskId: Long? = null,
    @SerialName("Comments")
    var comments: String? = null,
    @SerialName("Date")
    var date: String? = null,
    @SerialName("DeleteType")
    var deleteType: String? = null,
    @SerialName("DeleteUrl")
    var deleteUrl: String? = null,
    @SerialName("Description")
    var description: String? = null,
    @SerialName("LabelText")
    var labelText: String? = null,
    @SerialName("Name")
    var name: String? = null,
    @SerialName("ReldocsId")
    var relDocsId: Long? = null,
    @SerialName("Size")
    var size: Long? = null,
    @SerialName("Tags")
    var tags: List<AttachmentActivityTagsItem>? = null,
    @SerialName("TaskCode")
    var taskCode: String? = null,
    @SerialName("TaskDesc")
    var taskDesc: String? = null,
    @SerialName("ThumbnailUrl")
    var thumbnailUrl: String? = null,
    @SerialName("Title")
    var title: String? = null,
    @SerialName("Type")
    var type: String? = null,
    @SerialName("Url")
    var url: String? = null
)
