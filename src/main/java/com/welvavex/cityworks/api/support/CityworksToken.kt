/*
 * Holds the string read from a JSON object's Token key.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CityworksToken(@SerialName("Token") val token: String)
