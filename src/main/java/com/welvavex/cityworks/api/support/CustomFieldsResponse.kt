/*
 * Deserializes a CityworksResponse whose "Value" maps integer keys to lists of ReqCustField.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.ReqCustField
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing "Value" leaves the map null, not empty.
 */
@Serializable
data class CustomFieldsResponse(
    @SerialName("Value")
    val value: Map<Int, List<ReqCustField>>? = null
) : CityworksResponse()
