/*
 * Bounding box decoded from JSON keys xmin, ymin, xmax and ymax; any coordinate whose key is
 * absent stays null.
 */
package com.welvavex.unity.ui.map

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class MyEnvelope2 {
    @SerialName("xmin") var xMin: Double? = null
    @SerialName("ymin") var yMin: Double? = null
    @SerialName("xmax") var xMax: Double?= null
    @SerialName("ymax") var yMax: Double?= null

    /**
     * This key has no default, so decoding needs it, and reading the property before it is set
     * throws.
     */
    lateinit var spatialReference: MySpatialReference
}
