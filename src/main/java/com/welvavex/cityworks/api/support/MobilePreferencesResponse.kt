package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.MobilePreferences
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response envelope carrying a single [MobilePreferences] value. */
@Serializable
data class MobilePreferencesResponse(
    @SerialName("Value") val value: MobilePreferences? = null,
) : CityworksResponse()
