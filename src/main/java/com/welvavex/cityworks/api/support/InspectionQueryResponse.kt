/*
 * Carries an inspection query reply, reading its JSON "Value" field into a QueryResult of
 * InspectionQueryResult.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.query.InspectionQueryResult
import com.welvavex.cityworks.api.models.query.QueryResult
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Value defaults to null, so a reply without that field still decodes.
 */
@Serializable
data class InspectionQueryResponse(
    @SerialName("Value")
    val value: QueryResult<InspectionQueryResult>? = null
) : CityworksResponse()
