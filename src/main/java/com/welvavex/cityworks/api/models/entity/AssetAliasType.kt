/*
 * Alias target kinds, layer or group, serialized as string codes "0" and "1".
 */
package com.welvavex.cityworks.api.models.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AssetAliasType {
    @SerialName("0")
    Layer,

    @SerialName("1")
    Group
}
