/*
 * Serializable response that maps the "Value" JSON field to a nullable GISLayer list, left null
 * when absent.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.GISLayer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GisLayerResponse(
    @SerialName("Value")
    val value: List<GISLayer>? = null,
) : CityworksResponse() {
}
