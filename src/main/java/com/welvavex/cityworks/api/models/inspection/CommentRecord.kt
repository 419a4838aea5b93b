/*
 * Holds one comment record as a kotlinx.serialization model, mapping each PascalCase JSON key to a
 * camelCase property via SerialName; every property is nullable and defaults to null, so absent
 * keys decode to null.
 */
package com.welvavex.cityworks.api.models.inspection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because every property has a null default, a Json instance that leaves encodeDefaults off omits
 * unset fields when encoding, instead of writing explicit nulls.
 */
@Serializable
data class CommentRecord(
    @SerialName("ActivityId")
    var activityId: String? = null,
    @SerialName("ActivitySid")
    var activitySid: Int? = null,
    @SerialName("CommentActivityType")
    var commentActivityType: CommentActivityType? = null,
    @SerialName("AuthorName")
    var authorName: String? = null,
    @SerialName("AuthorSid")
    var authorSid: Int? = null,
    @SerialName("CommentId")
    var commentId: Int? = null,
    @SerialName("Comments")
    var comments: String? = null,
    @SerialName("DateCreated")
    var dateCreated: String? = null,
    @SerialName("IsPublic")
    var isPublic: Boolean? = null,
    @SerialName("LastModified")
    var lastModified: String? = null,
    @SerialName("LastModifiedByName")
    var lastModifiedByName: String? = null,
    @SerialName("LastModifiedBySid")
    var lastModifiedBySid: Int? = null,
)
