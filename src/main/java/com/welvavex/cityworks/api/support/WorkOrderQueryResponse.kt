/*
 * Deserializes a response whose "Value" JSON field holds a work order query result, left null when
 * that field is missing.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.query.QueryResult
import com.welvavex.cityworks.api.models.query.WorkOrderQueryResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkOrderQueryResponse(
	@SerialName("Value")
	val value: QueryResult<WorkOrderQueryResult>? = null,
) : CityworksResponse()
