package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.security.InspectionSecurity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Internal response model for inspection security service
 */
@Serializable
internal data class InspectionSecurityResponse(
    @SerialName("Value")
    val value: List<InspectionSecurity>? = null,
): CityworksResponse()
