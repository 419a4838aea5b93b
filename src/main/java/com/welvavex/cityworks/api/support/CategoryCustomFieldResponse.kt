/*
 * Deserializes a response whose "Value" key holds a list of CategoryCustField entries, and a
 * missing key leaves value null.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.CategoryCustField
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CategoryCustomFieldResponse(
    @SerialName(value = "Value") val value: List<CategoryCustField>? = null
) : CityworksResponse()
