/*
 * Holds a Cityworks response whose payload is a ProblemWOTemplateBase list.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.workorder.templates.ProblemWOTemplateBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing "Value" key decodes to null, not an empty list.
 */
@Serializable
data class ProblemWOTemplateBaseResponse(
    @SerialName("Value")
    val value: List<ProblemWOTemplateBase>? = null
) : CityworksResponse()
