/*
 * Deserializes a response whose "Value" key holds a list of CaTaskCommentsItemBase entries, on top
 * of CityworksResponse.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.pll.CaTaskCommentsItemBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing or null "Value" leaves value null, not an empty list.
 */
@Serializable
data class CaTaskCommentsItemBaseResponse(
    @SerialName("Value")
    val value: List<CaTaskCommentsItemBase>? = null
) : CityworksResponse()
