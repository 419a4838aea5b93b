/*
 * Holds one attachment tag record exchanged as JSON, with each property mapped to its PascalCase
 * key by kotlinx.serialization.
 */
package com.welvavex.cityworks.api.models.pll

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so a key absent from the input decodes to null;
 * both date fields stay as raw strings and are not parsed.
 */
@Serializable
data class AttachmentActivityTagsItem(
    @SerialName("ActivityType")
    var activityType: String? = null,
    @SerialName("AttachmentId")
    var attachmentId: Long? = null,
    @SerialName("AttachmentTagId")
    var attachmentTagId: Long? = null,
    @SerialName("CreatedBy")
    var createdBy: Long? = null,
    @SerialName("DateCreated")
    var dateCreated: String? = null,
    @SerialName("DateModified")
    var dateModified: String? = null,
    @SerialName("ModifiedBy")
    var modifiedBy: Long? = null,
    @SerialName("TagId")
    var tagId: Long? = null,
    @SerialName("TagText")
    var tagText: String? = null
)
