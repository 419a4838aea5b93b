/*
 * Asks for a text value in a non-modal, bottom-animated alert on the navigator's stage. It passes
 * the prompt, the starting text and okAction to a TextInputPage, together with a callback that
 * hides this alert.
 */
package com.welvavex.unity.ui.settings.alerts

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.ui.utils.FxBaseAlert
import javafx.stage.Modality

class TextInputAlert(
    prompt: String,
    inputValue: String,
    okAction: (String) -> Unit
) : FxBaseAlert(NavigatorState.stage) {

    init {
        val textInputPage = TextInputPage(prompt, inputValue, okAction) {
            hide()
        }
        setContent(
            textInputPage.buildNode(BuildContext())
        )
        // onCreate is called after buildNode, so the page's node already exists when it runs.
        textInputPage.onCreate()
        initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        isOverlayClose = false
    }
}
