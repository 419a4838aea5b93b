/*
 * Holds a work order comment and its status, read from and written to JSON through
 * kotlinx.serialization.
 */
package com.welvavex.cityworks.api.models.workorder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so JSON that lacks either key still decodes.
 */
@Serializable
data class CommentsJson(
    @SerialName("comments_comment")
    var comment: String? = null,

    @SerialName("comment_status")
    var commentStatus: String? = null,
)
