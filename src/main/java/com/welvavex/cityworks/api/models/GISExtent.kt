/*
 * Holds an optional minimum and maximum for each of X, Y and Z, serialized under capitalized keys
 * such as "XMax".
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so input that lacks any of these keys still decodes.
 */
@Serializable
data class GISExtent(
    @SerialName("XMax") val xMax: Double? = null,
    @SerialName("XMin") val xMin: Double? = null,
    @SerialName("YMax") val yMax: Double? = null,
    @SerialName("YMin") val yMin: Double? = null,
    @SerialName("ZMax") val zMax: Double? = null,
    @SerialName("ZMin") val zMin: Double? = null
)
