/*
 * Body for adding comments to an activity, under PascalCase JSON keys; only isPublic has a
 * default, so the other four must be passed, even as null.
 */
package com.welvavex.cityworks.api.models.inspection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddComments(
    @SerialName("ActivityId") var activityId: String?,
    @SerialName("ActivitySid") var activitySid: Int?,
    @SerialName("ActivityType") var activityType: CommentActivityType?,
    @SerialName("Comments") var comments: String?,
    @SerialName("IsPublic") var isPublic: Boolean? = null,
)
