/*
 * Opens a new BasemapDialog through Platform.runLater, so invoking it from any thread is fine.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.ui.featurelayers.BasemapDialog
import javafx.application.Platform

/**
 * Show Basemap dialog
 */
internal object BasemapActionItemClick : () -> Unit {
    override fun invoke() {
        Platform.runLater {
            BasemapDialog().show()
        }
    }
}
