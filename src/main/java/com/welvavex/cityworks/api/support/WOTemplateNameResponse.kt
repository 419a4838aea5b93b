/*
 * Holds a deserialized response's "Value" list of WOTemplateName items, which is null when the
 * payload leaves that key out.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.workorder.templates.WOTemplateName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WOTemplateNameResponse(
    @SerialName("Value")
    val value: List<WOTemplateName>? = null
): CityworksResponse()
