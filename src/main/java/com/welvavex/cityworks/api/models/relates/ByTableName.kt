/*
 * Holds table names, field names, a domain id and an include-inactive flag under their JSON keys,
 * with every property mutable, nullable and null by default.
 */
package com.welvavex.cityworks.api.models.relates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ByTableName(

	@SerialName("DomainId")
	var domainId: Int? = null,

	@SerialName("FieldNames")
	var fieldNames: List<String>? = null,

	@SerialName("IncludeInactive")
	var includeInactive: Boolean? = null,

	@SerialName("TableNames")
	var tableNames: List<String>? = null
)
