/*
 * Decodes a response whose "Value" field holds a list of strings.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing "Value" decodes to null.
 */
@Serializable
data class WorkOrderEntityRemovedResponse(
    @SerialName("Value")
    val value: List<String>? = null
) : CityworksResponse()
