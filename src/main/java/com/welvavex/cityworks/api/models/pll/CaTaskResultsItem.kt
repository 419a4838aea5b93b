/*
 * Holds a case status, a single-entry flag and a status code, read from their JSON keys.
 */
package com.welvavex.cityworks.api.models.pll

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON lacking any key still decodes.
 */
@Serializable
data class CaTaskResultsItem(
    @SerialName("CaseStatus")
    var caseStatus: String? = null,
    @SerialName("IsSingleEntry")
    var isSingleEntry: Boolean? = null,
    @SerialName("StatusCode")
    var statusCode: String? = null
): CaTaskResultsItemBase()
