/*
 * Ways a rate is added, serialized as string codes "0" (Percent) and "1" (Fixed).
 */
package com.welvavex.cityworks.api.models.crew

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RateAddMethod {
    @SerialName("0")
    Percent,

    @SerialName("1")
    Fixed
}
