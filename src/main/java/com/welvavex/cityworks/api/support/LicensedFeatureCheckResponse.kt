package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response model for LicensedFeatureCheck operation.
 */
@Serializable
data class LicensedFeatureCheckResponse(
    @SerialName("Value")
    val value: Boolean? = null,
) : CityworksResponse()
