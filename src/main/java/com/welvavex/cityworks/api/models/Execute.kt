/*
 * Holds the options of a search-execution request for kotlinx.serialization, mapping each property
 * to a PascalCase key, with every field nullable and defaulting to null so callers set only what
 * they need.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class validates nothing, so combinations such as IdsOnly with TotalOnly, or any MaxResults
 * value, pass through unchecked.
 */
@Serializable
data class Execute(
    @SerialName("EmployeeSid")
    val employeeSid: Int? = null,
    @SerialName("ExcludeEmptyXY")
    val excludeEmptyXY: Boolean? = null,
    @SerialName("Extent")
    val extent: GISExtent? = null,
    @SerialName("Frequency")
    val frequency: Boolean? = null,
    @SerialName("IdsOnly")
    val idsOnly: Boolean? = null,
    @SerialName("IncludeSearchOrder")
    val includeSearchOrder: Boolean? = null,
    @SerialName("MaxResults")
    val maxResults: Int? = null,
    @SerialName("ResultFields")
    val resultFields: List<String>? = null,
    @SerialName("SearchId")
    val searchId: Int? = null,
    @SerialName("TotalOnly")
    val totalOnly: Boolean? = null
)
