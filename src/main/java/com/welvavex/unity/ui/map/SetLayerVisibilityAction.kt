/*
 * Action that asks for a feature layer to be shown or hidden.
 */
package com.welvavex.unity.ui.map

import com.esri.arcgisruntime.layers.FeatureLayer
import com.welvavex.experimental.uniflow.Action

class SetLayerVisibilityAction(val featureLayer: FeatureLayer, val isVisible: Boolean): Action
