/*
 * Models a response whose "Value" key, when present, decodes into a list of activity links.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.ActivityLink
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because value defaults to null, input without a "Value" key still decodes.
 */
@Serializable
data class ActivityLinkResponse(
    @SerialName("Value")
    val value: List<ActivityLink>? = null
) : CityworksResponse() {
}
