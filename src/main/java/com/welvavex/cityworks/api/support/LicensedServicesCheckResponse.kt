package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response containing licensed services check results for LicensedServicesCheck evaluation call.
 */
@Serializable
data class LicensedServicesCheckResponse(
    @SerialName("Value")
    val value: Map<String, Boolean>? = null,
) : CityworksResponse()
