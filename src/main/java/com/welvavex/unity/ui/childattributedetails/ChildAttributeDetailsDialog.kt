/*
 * Shows a ChildAttributeDetailsScreen in a non-modal alert owned by NavigatorState.stage, gives
 * the screen a way to close it, then runs the screen's onCreate and onResume callbacks.
 */
package com.welvavex.unity.ui.childattributedetails

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.ui.utils.FxBaseAlert
import javafx.stage.Modality

class ChildAttributeDetailsDialog(page: ChildAttributeDetailsScreen) : FxBaseAlert(NavigatorState.stage) {

    init {
        setContent(page.buildNode(BuildContext()))
        // This is set before the lifecycle calls below, so the screen can close the dialog from
        // within them.
        page.hideAction = {
            hide()
        }
        page.onCreate()
        page.onResume()

        initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        isOverlayClose = false
        isResizable = false
    }

}
