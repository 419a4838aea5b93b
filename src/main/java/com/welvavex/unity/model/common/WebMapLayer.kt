package com.welvavex.unity.model.common

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Data class for JSON deserialization of web map layer data
 *  This is a very incomplete and approximate definition of web maps.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
class WebMapLayer {
    /**
     * Layer id from the Web map.
     */
    var id: String? = null

    /**
     * layer type from the Web map.
     */
    var layerType: String? = null

    /**
     * AGOL Web map Layer URL
     */
    var url: String? = null

    /**
     * Web map layer visibility value from the Web map.
     */
    var visibility: Boolean? = true

    /**
     * Web map group layer list from AGOL
     */
    var layers: List<WebMapLayer>? = null

    /**
     * Web map layer opacity  (0-1) from AGOL Web map
     */
    var opacity: Float? = 1.0f

    /**
     * layer mode from AGOL webmap layer JsonObject ( static 0, ondemand 1, selection 2 )
     */
    var mode: Int? = 0

    /**
     * layer title from AGOL Web map
     */
    var title: String? = null

    /**
     * Item id from AGOL Web map
     */
    var itemId: String? = null

    /**
     * layer definition from AGOL Web map
     */
    var layerDefinition: WebMapLayerDefinition? = null
}
