/*
 * Holds a work order template's identifying and descriptive fields, mapped from capitalized JSON
 * keys.
 */
package com.welvavex.cityworks.api.models.workorder.templates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx.serialization treats each key as optional and still
 * decodes payloads that leave any of them out.
 */
@Serializable
data class WOTemplateName(
    @SerialName("ApplyToEntity")
    val applyToEntity: String? = null,
    @SerialName("Description")
    val description: String? = null,
    @SerialName("DomainId")
    val domainId: Int? = null,
    @SerialName("IsTemplateClass")
    val isTemplateClass: Boolean? = null,
    @SerialName("WOCategory")
    val woCategory: String? = null,
    @SerialName("WOTemplateId")
    val woTemplateId: String? = null
)
