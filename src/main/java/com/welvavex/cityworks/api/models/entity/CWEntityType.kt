package com.welvavex.cityworks.api.models.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Entity type, serialized as its numeric code.
 */
@Serializable
public enum class CWEntityType {
    /**
     * Codes come from the "0"-"3" names, not ordinals; renaming constants changes no JSON.
     */
    @SerialName("0") Null,
    @SerialName("1") Feature,
    @SerialName("2") Object,
    @SerialName("3") Other
}
