/*
 * Carries one custom field category record, converted to and from capitalized JSON keys by
 * kotlinx.serialization.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let a payload leave out any key.
 */
@Serializable
data class CustFieldCategoryBase(
    @SerialName("ApplyToTable")
    var applyToTable: String? = null,
    @SerialName("Category")
    var category: String? = null,
    @SerialName("CategoryId")
    var categoryId: Int? = null,
    @SerialName("Description")
    var description: String? = null,
    @SerialName("IsActive")
    var isActive: Boolean? = null
)
