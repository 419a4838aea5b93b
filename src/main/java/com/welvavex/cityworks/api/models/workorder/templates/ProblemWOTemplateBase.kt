/*
 * Holds four nullable fields that kotlinx.serialization maps to capitalized JSON keys; each
 * defaults to null, so any key may be absent when decoding.
 */
package com.welvavex.cityworks.api.models.workorder.templates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProblemWOTemplateBase(
    @SerialName("ApplyToEntity") var applyToEntity: String? = null,
    @SerialName("Description") var description: String? = null,
    @SerialName("ProblemSid") var problemSid: Int? = null,
    @SerialName("WOTemplateId") var woTemplateId: String? = null
)
