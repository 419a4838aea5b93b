/*
 * Decodes a response whose JSON "Value" array holds InspTemplateQA items, on top of
 * CityworksResponse.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.form.template.InspTemplateQA
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because of the null default, a missing "Value" key decodes to null instead of failing.
 */
@Serializable
data class InspTemplateQAResponse(
    @SerialName("Value")
    val value: List<InspTemplateQA>? = null,
) : CityworksResponse()
