/*
 * Holds one layer entry decoded from JSON with capitalized keys; every property defaults to null,
 * so absent keys decode without error.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GISLayer(
    @SerialName("EntityType")
    val entityType: String? = null,

    @SerialName("Id")
    val id: Int? = null,

    @SerialName("Name")
    val name: String? = null,

    @SerialName("Service")
    val service: String? = null
)
