package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.crew.MaterialBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cityworks response carrying a list of [MaterialBase] values.
 */
@Serializable
data class MaterialBaseResponse(
    @SerialName("Value") val value: List<MaterialBase>? = null,
) : CityworksResponse()
