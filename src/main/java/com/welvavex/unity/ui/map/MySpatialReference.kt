/*
 * Pair of spatial reference IDs read from JSON keys wkid and latestWkid, both required.
 */
package com.welvavex.unity.ui.map

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MySpatialReference( @SerialName("wkid") val id : Long, @SerialName("latestWkid") val latestId : Long)
