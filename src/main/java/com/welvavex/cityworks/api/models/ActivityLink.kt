/*
 * Holds one link from a source activity to a destination activity, each given by a string id, an
 * integer sid and an activity type, along with the link's own type.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so JSON that lacks any of these keys still decodes.
 */
@Serializable
data class ActivityLink(
    @SerialName("ActivityLinkId")
    val activityLinkId: Int? = null,
    @SerialName("DestId")
    val destId: String? = null,
    @SerialName("DestSid")
    val destSid: Int? = null,
    @SerialName("DestType")
    val destType: ActivityLinkActivityType? = null,
    @SerialName("LinkType")
    val linkType: ActivityLinkType? = null,
    @SerialName("SourceId")
    val sourceId: String? = null,
    @SerialName("SourceSid")
    val sourceSid: Int? = null,
    @SerialName("SourceType")
    val sourceType: ActivityLinkActivityType? = null,
)
