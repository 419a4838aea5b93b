package com.welvavex.unity.ui.featurelayers

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import javafx.stage.Modality

/**
 * Bottom-sliding, non-modal dialog that shows the basemap list and closes from its dismiss button
 * or a click outside it.
 */
class BasemapDialog : JFXAlert<Void>(NavigatorState.stage) {

    init {
        // The page gets hide() as its dismiss action, so its button closes this dialog.
        val page = BasemapPage { hide() }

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
