/*
 * Holds a decoded reply whose "Value" field maps integer keys to booleans.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The null default lets a reply without "Value" still decode.
 */
@Serializable
data class DeleteInspectionCostsResponse(
    @SerialName("Value") val value: Map<Int, Boolean>? = null
) : CityworksResponse()
