/*
 * Names four classes, A to D, which are serialized as the strings "1" through "4", so none of them
 * maps to "0".
 */
package com.welvavex.cityworks.api.models.crew

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AbcCatClass {
    @SerialName("1")
    A,

    @SerialName("2")
    B,

    @SerialName("3")
    C,

    @SerialName("4")
    D
}
