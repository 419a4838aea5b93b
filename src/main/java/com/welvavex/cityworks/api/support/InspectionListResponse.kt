package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.InspectionBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Internal Response class that wraps model class objects returned from Cityworks APIs.
 */
@Serializable
internal data class InspectionListResponse(
    @SerialName("Value")
    val value: List<InspectionBase>? = null
) : CityworksResponse()
