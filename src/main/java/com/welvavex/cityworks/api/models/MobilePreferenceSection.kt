/*
 * Holds one preference section decoded with kotlinx.serialization, mapping capitalized JSON keys
 * onto nullable properties.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so input lacking any key still decodes.
 */
@Serializable
data class MobilePreferenceSection(
    @SerialName("CompleteStatus")
    var completeStatus: String? = null,
    @SerialName("Searches")
    var searches : List<SearchDefinitionName>? = null,
    @SerialName("QueryIds")
    var queryIds: List<Int>? = null,
)
