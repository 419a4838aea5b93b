/*
 * Holds one task comment record for kotlinx.serialization, binding each JSON key named in
 * @SerialName to a mutable nullable property.
 */
package com.welvavex.cityworks.api.models.pll

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a JSON object missing any key still decodes. The text field
 * binds to the exact key Commenttext, not CommentText. Both dates stay unparsed strings.
 */
@Serializable
data class CaTaskCommentsItemBase(
    @SerialName("CaObjectId")
    var caObjectId: Long? = null,
    @SerialName("CaTaskCommentId")
    var caTaskCommentId: Long? = null,
    @SerialName("CaTaskId")
    var caTaskId: Long? = null,
    @SerialName("CommentId")
    var commentId: Long? = null,
    @SerialName("Commenttext")
    var commentText: String? = null,
    @SerialName("CreatedBy")
    var createdBy: Long? = null,
    @SerialName("CreatedByLoginId")
    var createdByLoginId: String? = null,
    @SerialName("DateCreated")
    var dateCreated: String? = null,
    @SerialName("DateModified")
    var dateModified: String? = null,
    @SerialName("ModifiedBy")
    var modifiedBy: Long? = null,
    @SerialName("ModifiedByLoginId")
    var modifiedByLoginId: String? = null
)
