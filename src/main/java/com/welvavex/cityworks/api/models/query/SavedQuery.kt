/*
 * Holds a saved query read from JSON with PascalCase keys; every field is nullable and defaults to
 * null, so any absent key decodes as null.
 */
package com.welvavex.cityworks.api.models.query

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SavedQuery(
    @SerialName("CreatedBySid") val createdBySid: Int? = null,
    @SerialName("Id") val id: Int? = null,
    @SerialName("Name") val name: String? = null,
    @SerialName("Query") val query: String? = null,
    @SerialName("QueryType") val queryTypes: String? = null,
)
