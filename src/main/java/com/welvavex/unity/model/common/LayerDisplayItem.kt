package com.welvavex.unity.model.common

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The layer and graphics overlay are typed Any and marked Contextual, so encoding a non-null value
 * needs a serializer supplied through the serialization module. A layerIndex of -1 is the default
 * when none is given.
 */
@Serializable
data class LayerDisplayItem(
    /**
     * Index of the layer within the layer array.
     */
    var layerIndex: Int = -1,
    /**
     * A key that identifies a layer.
     */
    var key: Long,
    /**
     * Name of the layer that would be displayed in the layer list.
     *
     * @return The name of the layer.
     */
    val name: String,
    /**
     * Whether or not the layer is considered to be "visible" by the user.
     *
     * @return Whether the layer has been selected by the user to display or hide.
     */
    @SerialName("visible") var isVisible: Boolean,
    /**
     * Whether or not the layer is selectable.
     *
     * @return true if the layer should be able to be selected, false otherwise.
     */
    @SerialName("selectable") var isSelectable: Boolean,
    /**
     * The underlying layer.
     */
    @Contextual var layer: Any? = null,
    /**
     * The graphics overlay of the layer.
     */
    @Contextual var graphicsOverlay: Any? = null
)
