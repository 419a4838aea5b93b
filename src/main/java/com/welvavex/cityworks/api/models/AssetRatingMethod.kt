/*
 * Enumerates asset rating methods, serialized as the strings "0" to "3" instead of by constant
 * name.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class AssetRatingMethod {
    @SerialName("0")
    Null,
    @SerialName("1")
    ConditionRating,
    @SerialName("2")
    SideWalkRating,
    @SerialName("3")
    TreeDamageRating,
}
