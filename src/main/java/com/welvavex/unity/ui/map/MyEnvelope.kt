/*
 * Bounding rectangle with its spatial reference, read and written through kotlinx serialization.
 */
package com.welvavex.unity.ui.map

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Coordinates use lowercase JSON keys like xmin.
 */
@Serializable
data class MyEnvelope(
    @SerialName("xmin") val xMin: Double,
    @SerialName("ymin") val yMin: Double,
    @SerialName("xmax") val xMax: Double,
    @SerialName("ymax") val yMax: Double,
    val spatialReference: MySpatialReference
)
