/*
 * Shows a yes/cancel confirmation in a non-modal alert over the navigator's stage, built from a
 * ChoicePage whose hide callback closes this alert.
 */
package com.welvavex.unity.ui.settings.alerts

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.ui.utils.FxBaseAlert
import javafx.stage.Modality

class ChoiceAlert(
    prompt: String,
    okAction: () -> Unit
) : FxBaseAlert(NavigatorState.stage) {

    init {
        val choicePage = ChoicePage(prompt, okAction) {
            hide()
        }
        setContent(
            choicePage.buildNode(BuildContext())
        )
        choicePage.onCreate()
        initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        // An overlay click does not dismiss it, so the alert closes through the page's buttons.
        isOverlayClose = false
    }
}
