/*
 * Holds a Cityworks response whose payload is a ProjectNameDescription list.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.ProjectNameDescription
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Without a "Value" key the list stays null rather than empty.
 */
@Serializable
data class ProjectNameDescriptionResponse(
    @SerialName("Value")
    val value: List<ProjectNameDescription>? = null
) : CityworksResponse()
