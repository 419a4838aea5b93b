/*
 * Serializable reply whose optional JSON field Value maps to a string, left null when absent.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServiceRequestAddCommentsResponse(
    @SerialName("Value")
    val value: String? = null
) : CityworksResponse()
