package com.welvavex.cityworks.api.models.query

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Generic Result for any calls to Query that produces multiple records
 * @param results The dynamic Results depending on the type of call to Query.
 */
@Serializable
data class QueryResult<T>(

    @SerialName("HasMore")
    val hasMore: Boolean? = null,

    @SerialName("Page")
    val page: Int? = null,

    @SerialName("Results")
    val results: List<T>? = null,

    @SerialName("TotalRecordCount")
    val totalRecordCount: Long? = null
)
