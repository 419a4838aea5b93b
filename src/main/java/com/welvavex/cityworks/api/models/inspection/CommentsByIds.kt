/*
 * Holds activity ids, their activity type and an optional public flag, serialized under PascalCase
 * JSON keys.
 */
package com.welvavex.cityworks.api.models.inspection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only isPublic has a default, so callers must pass both other fields, even as null.
 */
@Serializable
data class CommentsByIds(
    @SerialName("ActivityIds")
    var activityIds: List<String>?,
    @SerialName("ActivityType")
    var activityType: CommentActivityType?,
    @SerialName("IsPublic")
    var isPublic: Boolean? = null
)
