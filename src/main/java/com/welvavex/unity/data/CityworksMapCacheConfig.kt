/*
 * Holds a named map cache entry and its last update time, mapped from JSON by Jackson.
 */
package com.welvavex.unity.data

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

data class CityworksMapCacheConfig(
    @JsonProperty("name") val name: String,
    @JsonProperty("lastUpdatedDate") var lastUpdatedDate: Date
)
