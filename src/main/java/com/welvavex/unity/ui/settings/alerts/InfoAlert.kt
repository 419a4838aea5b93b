/*
 * Shows a title, a message and a single dismiss button in a non-modal, bottom-animated alert on
 * the navigator's stage. Its content is an InfoAlertPage whose hide callback closes this alert.
 * Unlike the other alerts here, it extends JFXAlert directly.
 */
package com.welvavex.unity.ui.settings.alerts

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import javafx.stage.Modality

class InfoAlert(
    title: String,
    message: String,
    okLabel: String
) : JFXAlert<Void>(NavigatorState.stage) {

    init {
        val infoAlertPage = InfoAlertPage(title, message, okLabel) {
            hide()
        }
        setContent(
            infoAlertPage.buildNode(BuildContext())
        )
        infoAlertPage.onCreate()
        initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        // Clicking the overlay does not close the alert, so the page's button is how it gets
        // dismissed.
        isOverlayClose = false
    }
}
