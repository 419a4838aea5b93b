package com.welvavex.cityworks.api.models.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Entity configuration; every field is optional and defaults to null.
 */
@Serializable
public data class Configuration(
    @SerialName("EntityType") var entityType: String? = null,
    @SerialName("EntityTypes") var entityTypes: List<String>? = null,
    @SerialName("MaximumDateModified") var maximumDateModified: String? = null,
    @SerialName("MinimumDateModified") var minimumDateModified: String? = null,
)
