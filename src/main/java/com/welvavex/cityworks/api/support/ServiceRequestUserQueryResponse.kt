/*
 * Decodes a response whose JSON "Value" field carries a query result of service-request user
 * records.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.query.QueryResult
import com.welvavex.cityworks.api.models.query.ServiceRequestUserQueryResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because value defaults to null, decoding still succeeds when "Value" is absent from the JSON.
 */
@Serializable
data class ServiceRequestUserQueryResponse(
    @SerialName("Value")
    val value: QueryResult<ServiceRequestUserQueryResult>? = null
) : CityworksResponse()
