/*
 * Material costing methods, serialized as string codes "1" through "5"; no constant uses "0", so
 * decoding "0" throws.
 */
package com.welvavex.cityworks.api.models.crew

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MaterialCostType {
    @SerialName("1")
    AVERAGE,

    @SerialName("2")
    CURRENT,

    @SerialName("3")
    FIFO,

    @SerialName("4")
    LIFO,

    @SerialName("5")
    SERIAL,
}
