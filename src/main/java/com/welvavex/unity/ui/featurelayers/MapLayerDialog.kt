package com.welvavex.unity.ui.featurelayers

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import javafx.stage.Modality

class MapLayerDialog : JFXAlert<Void>(NavigatorState.stage) {

    init {
        // Layers are read once, when the dialog is built, so later changes appear only in a new
        // dialog.
        val mapLayerList = MapLayerJava.getMapLayers()

        // hide() is passed as the page's dismiss action, so the page's own control closes this
        // dialog.
        val page = MapLayerPage(mapLayerList) { hide() }

        setContent(page.buildNode(BuildContext()))

        // call page.onCreate() after it has been added to a container (e.g. setContent)
        page.onCreate()

        // we want to allow the user to interact with the map and this dialog at the same time
        initModality(Modality.NONE)

        // use animation that will open dialog from the bottom of the screen
        animation = JFXAlertAnimation.BOTTOM_ANIMATION

        // allow the user to tap anywhere outside the dialog to close it
        isOverlayClose = true
    }
}
