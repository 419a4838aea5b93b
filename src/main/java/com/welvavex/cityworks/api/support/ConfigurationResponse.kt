/*
 * Holds a deserialized response whose "Value" field carries a list of entity configurations,
 * alongside the shared CityworksResponse fields.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.entity.EntityConfiguration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers must handle a null value when "Value" is absent.
 */
@Serializable
internal data class ConfigurationResponse(
    @SerialName("Value") val value: List<EntityConfiguration>? = null,
) : CityworksResponse()
