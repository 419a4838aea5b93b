package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.query.QueryResult
import com.welvavex.cityworks.api.models.query.ServiceRequestQueryResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wrapper class for [ServiceRequestQueryResult] output
 */
@Serializable
data class ServiceRequestQueryResponse(

    @SerialName("Value")
    val value: QueryResult<ServiceRequestQueryResult>? = null
) : CityworksResponse()
