/*
 * Holds a serializable response whose JSON "Value" key carries a list of inspection request items.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.pll.CaInspectionRequestItemBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent "Value" key leaves value null rather than an empty list.
 */
@Serializable
data class CaInspectionRequestItemBaseResponse(
    @SerialName("Value")
    val value: List<CaInspectionRequestItemBase>? = null
) : CityworksResponse()
