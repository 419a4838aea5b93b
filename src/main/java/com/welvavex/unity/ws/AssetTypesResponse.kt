/*
 * Jackson binding for the assettypes response, whose data array holds AssetType rows.
 */
package com.welvavex.unity.ws

import com.fasterxml.jackson.annotation.JsonProperty
import com.welvavex.unity.db.config.sql.AssetType

internal data class AssetTypesResponse(
    @JsonProperty("data")
    val data: List<AssetType>
)
