package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a preference domain entity.
 *
 * This data class defines the structure of a preference domain, including
 * an identifier, element name, category, and default value.
 *
 * @param domainId The identifier of the preference domain (nullable).
 * @param element The name of the element associated with the domain (nullable).
 * @param category The category to which the preference domain belongs (nullable).
 * @param defaultValue The default value for the preference domain (nullable).
 */
@Serializable
data class PreferenceDomain(
    @SerialName("DomainId")
    var domainId: Int? = null,

    @SerialName("Element")
    var element: String? = null,

    @SerialName("Category")
    var category: String? = null,

    @SerialName("DefaultValue")
    var defaultValue: String? = null
)
