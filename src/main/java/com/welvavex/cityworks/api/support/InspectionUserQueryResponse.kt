package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.query.InspectionUserQueryResult
import com.welvavex.cityworks.api.models.query.QueryResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Internal response model for inspection user query
 */
@Serializable
data class InspectionUserQueryResponse(
    @SerialName("Value")
    val value: QueryResult<InspectionUserQueryResult>? = null
) : CityworksResponse()
