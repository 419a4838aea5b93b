/*
 * Maps the JSON field Value to a list of RequestBase; when absent the list is null, not empty.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.RequestBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServiceRequestByIdsResponse(
    @SerialName("Value")
    val value: List<RequestBase>? = null
) : CityworksResponse()
