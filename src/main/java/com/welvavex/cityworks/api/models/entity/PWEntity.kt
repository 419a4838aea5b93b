package com.welvavex.cityworks.api.models.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Cityworks Entity Model
 * @property code The code of this entity.
 * @property description The name of this entity that can be presented to users.
 * @property entityTableType [CWEntityType] the type of this entity
 * @property module Module associated with this entity
 */
@Serializable
data class PWEntity(
    @SerialName("Code")
    val code: String? = null,
    @SerialName("Description")
    val description: String? = null,
    @SerialName("EntityTableType")
    val entityTableType: CWEntityType? = null,
    @SerialName("Module")
    val module: String? = null,
    @SerialName("Tag")
    val tag: JsonElement? = null
)
