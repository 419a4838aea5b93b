/*
 * Shared envelope for API responses, mapping capitalized JSON keys onto a status, a message and
 * three message lists.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply missing any key still deserializes with status 0 and
 * nulls.
 */
@Serializable
@Polymorphic
abstract class CityworksResponse(
    @SerialName("Status") val status: Int = 0,
    @SerialName("Message") val message: String? = null,
    @SerialName("ErrorMessages") val errorMessages: List<CityworksMessage>? = null,
    @SerialName("WarningMessages") val warningMessages: List<CityworksMessage>? = null,
    @SerialName("SuccessMessages") val successMessages: List<CityworksMessage>? = null
)
