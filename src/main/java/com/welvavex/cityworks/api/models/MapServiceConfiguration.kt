/*
 * Models a map service configuration record as a kotlinx.serialization class with PascalCase JSON
 * keys; every property is nullable and decodes to null when its key is absent.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MapServiceConfiguration(
    @SerialName("DomainId")
    val domainId: Int? = null,
    @SerialName("GroupId")
    val groupId: Int? = null,
    @SerialName("MapServiceId")
    val mapServiceId: Int? = null,
    @SerialName("Security")
    val security: List<String>? = null,
    @SerialName("UserId")
    val userId: Int? = null
)
