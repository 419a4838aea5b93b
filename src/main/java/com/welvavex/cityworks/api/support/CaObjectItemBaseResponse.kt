/*
 * Holds a serializable response whose JSON "Value" key carries a list of object items.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.pll.CaObjectItemBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent "Value" key deserializes to null.
 */
@Serializable
data class CaObjectItemBaseResponse(
    @SerialName("Value")
    val value: List<CaObjectItemBase>? = null
) : CityworksResponse()
