package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.MobileMapCache
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cityworks response carrying a list of [MobileMapCache] values.
 */
@Serializable
data class MobileMapCacheResponse(
    @SerialName("Value") val value: List<MobileMapCache>? = null,
) : CityworksResponse()
