/*
 * Opens a new MapLayerDialog, deferred to the JavaFX application thread with Platform.runLater.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.ui.featurelayers.MapLayerDialog

import javafx.application.Platform

internal object SelectLayersAction : () -> Unit {
    override fun invoke() {
        Platform.runLater { MapLayerDialog().show() }
    }
}
