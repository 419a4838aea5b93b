/*
 * Deserializes a reply whose "Value" field carries a list of JobCode entries, extending
 * CityworksResponse.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.costs.inspection.JobCode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing "Value" key leaves value null.
 */
@Serializable
internal data class LaborCostJobCodesResponse(
    @SerialName("Value")
    val value: List<JobCode>? = null,
) : CityworksResponse()
