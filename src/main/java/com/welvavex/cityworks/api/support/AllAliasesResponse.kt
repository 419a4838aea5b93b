package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.entity.AssetAlias
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wrapper for aliases response.
 *
 */
@Serializable
data class AllAliasesResponse(@SerialName("Value") val value: List<AssetAlias>? = null) : CityworksResponse()
