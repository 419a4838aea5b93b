/*
 * Decodes an add-activity-link reply; its "Value" field becomes an ActivityLink, null when absent.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.ActivityLink
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddActivityLinkResponse(
    @SerialName("Value") val value: ActivityLink? = null
) : CityworksResponse()
