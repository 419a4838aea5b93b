/*
 * Holds the map screen's state and saves user preferences through ConfigData, keyed by the current
 * user id and module id. Instance fields carry the basemap and update flags, while the basemap
 * options and layer maps sit in the companion object and are shared by every instance. So
 * featureLayers shows the layers last stored there, whichever instance reads it.
 */
package com.welvavex.unity.ui.map

import com.esri.arcgisruntime.layers.FeatureLayer
import com.welvavex.experimental.uniflow.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.ui.basemaps.BasemapOption
import com.welvavex.unity.ui.basemaps.StandardBasemaps
import com.welvavex.unity.ui.domainitems.DomainItemDisplayItem

class MapState(
    val zoomScale: Double = 5000.0,
    val locateDisplayItem: DomainItemDisplayItem? = null,
    var basemapOption: BasemapOption,
    var didBaseMapOptionChange: Boolean = false,
    var didAddLayers: Boolean = false
) : State {

    /**
     * Gives an empty list until layerByLayerKey has been set.
     */
    val featureLayers: List<FeatureLayer>
        get() = layerByLayerKey?.values?.toList() ?: listOf()

    fun writeBasemapOption(basemapOption: BasemapOption) {
        ConfigData.insertOrUpdateUserPreference(
            com.welvavex.unity.State.getInstance().currentUserId,
            com.welvavex.unity.State.getInstance().currentModuleId,
            "PREF_BASEMAP",
            basemapOption.name
        )
    }

    /**
     * With no stored preference the layer counts as visible; any stored text other than "true"
     * (ignoring case) reads as false.
     */
    fun readLayerVisibility(layer: FeatureLayer) : Boolean {
        return ConfigData.getUserPreference(
                com.welvavex.unity.State.getInstance().currentUserId,
                com.welvavex.unity.State.getInstance().currentModuleId,
                "PREF_LAYER_SELECTION_PREFIX${layer.name}"
            )?.let { java.lang.Boolean.valueOf(it) } ?: true
    }

    /**
     * The key uses the layer name alone, so two layers with the same name share one visibility
     * preference.
     */
    fun writeLayerVisibility(featureLayer: FeatureLayer) {
        ConfigData.insertOrUpdateUserPreference(
            com.welvavex.unity.State.getInstance().currentUserId,
            com.welvavex.unity.State.getInstance().currentModuleId,
            "PREF_LAYER_SELECTION_PREFIX${featureLayer.name}",
            featureLayer.isVisible.toString()
        )
    }

    companion object {
        var basemapOptions = StandardBasemaps.getOptions()
        var layersByGroupKey : Map<String, List<FeatureLayer>>? = null
        var layerByLayerKey : Map<String, FeatureLayer>? = null

        fun readBasemapOptions() {
            basemapOptions = makeBasemapOptions()
        }

        /**
         * If the stored name matches no option, or nothing is stored, the first option is used;
         * this throws if basemapOptions is empty.
         */
        fun readBasemapOption(): BasemapOption {
            return ConfigData.getUserPreference(
                com.welvavex.unity.State.getInstance().currentUserId,
                com.welvavex.unity.State.getInstance().currentModuleId,
                "PREF_BASEMAP"
            ).let {
                basemapOptions.find { basemapOption -> basemapOption.name == it }
            } ?: basemapOptions[0]
        }
    }
}
