/*
 * Holds a decoded response whose "Value" field carries a query result of work-order user entries,
 * or stays null when that field is absent.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.query.QueryResult
import com.welvavex.cityworks.api.models.query.WorkOrderUserQueryResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkOrderUserQueryResponse(
    @SerialName("Value") val value: QueryResult<WorkOrderUserQueryResult>? = null
) : CityworksResponse()
