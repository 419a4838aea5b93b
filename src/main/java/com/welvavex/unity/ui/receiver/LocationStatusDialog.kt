/*
 * Builds a non-modal alert that slides in from the bottom and closes on overlay click. It hosts a
 * LocationStatusPage, calling its onCreate after its root becomes the content and its onDestroy on
 * close request.
 */
package com.welvavex.unity.ui.receiver

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.ui.utils.FxBaseAlert

import javafx.stage.Modality

class LocationStatusDialog : FxBaseAlert(NavigatorState.stage) {
    init {
        initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        setOverlayClose(true)

        val page = LocationStatusPage(this)
        setContent(page.root)
        page.onCreate()

        setOnCloseRequest {
            page.onDestroy()
        }
    }

}
