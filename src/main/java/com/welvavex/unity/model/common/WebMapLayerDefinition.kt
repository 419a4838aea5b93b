package com.welvavex.unity.model.common

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.welvavex.util.android.JsonUtils

/**
 * The layerDefinition of a web map layer: its drawing info and scale range. A scale of 0 means no
 * limit on that side.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class WebMapLayerDefinition {
    var drawingInfo: Map<String, Any?>? = null
    var minScale: Double = 0.0
    var maxScale: Double = 0.0

    /**
     * The drawing info as JSON text, or null when there is none.
     */
    @get:JsonIgnore
    val drawingInfoString: String?
        get() = drawingInfo?.let { JsonUtils.getSharedObjectMapper().writeValueAsString(it) }
}
