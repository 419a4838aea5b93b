/*
 * Carries feature layers grouped under string keys as a uniflow Action, exposing the map given to
 * the constructor.
 */
package com.welvavex.unity.ui.map

import com.esri.arcgisruntime.layers.FeatureLayer
import com.welvavex.experimental.uniflow.Action

/**
 * Action for adding Feature layers
 */
class AddLayersAction(featureLayerListMap: Map<String, List<FeatureLayer>>):Action {

    val featureLayerListMap:Map<String, List<FeatureLayer>> = featureLayerListMap
}
