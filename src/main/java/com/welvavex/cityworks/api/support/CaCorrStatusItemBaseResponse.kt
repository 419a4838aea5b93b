/*
 * Models a serializable CityworksResponse whose "Value" key lists CaCorrStatusItemBase items; an
 * absent or null key leaves value null.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.pll.CaCorrStatusItemBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaCorrStatusItemBaseResponse(
    @SerialName("Value")
    val value: List<CaCorrStatusItemBase>? = null
) : CityworksResponse()
