package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.PreferenceDomain
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response envelope carrying a list of [PreferenceDomain] values. */
@Serializable
data class PreferenceDomainResponse(
    @SerialName("Value") val value: List<PreferenceDomain>? = null,
) : CityworksResponse()
