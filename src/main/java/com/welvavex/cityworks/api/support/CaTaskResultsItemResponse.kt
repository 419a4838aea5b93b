/*
 * Deserializes a response whose "Value" JSON field holds a list of CaTaskResultsItem records,
 * extending CityworksResponse.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.pll.CaTaskResultsItem
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A payload without "Value" leaves value as null, not an empty list.
 */
@Serializable
data class CaTaskResultsItemResponse(
    @SerialName("Value")
    val value: List<CaTaskResultsItem>? = null
) : CityworksResponse()
