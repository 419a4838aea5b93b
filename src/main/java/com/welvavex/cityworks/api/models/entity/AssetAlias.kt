/*
 * Asset alias record read from capitalized JSON keys; every property defaults to null, so absent
 * keys decode to null.
 */
package com.welvavex.cityworks.api.models.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AssetAlias(
    @SerialName("AssetName")
    val assetName: String? = null,
    @SerialName("AliasType")
    val aliasType: AssetAliasType? = null,
    @SerialName("AliasNames")
    val aliasNames: List<String>? = null
)
