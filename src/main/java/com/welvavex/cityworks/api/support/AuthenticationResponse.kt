package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wrapper for authentication responses.
 *
 */
@Serializable
data class AuthenticationResponse(@SerialName("Value") val value: CityworksToken? = null) : CityworksResponse()
