/*
 * Models a search reply whose "Value" key holds rows, each mapping a field name to raw JSON.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Row values stay untyped JsonElement, so any set of columns decodes, and a missing "Value" yields
 * null.
 */
@Serializable
internal data class SearchExecuteResponse(
    @SerialName("Value")
    val value: List<Map<String, JsonElement>>? = null,
) : CityworksResponse()
