/*
 * Wraps a SyncSummaryPage in a non-modal alert on the navigator's stage that slides in from the
 * bottom. The page's close callback hides the alert, and clicking the overlay does not.
 */
package com.welvavex.unity.ui.syncsummary

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import javafx.stage.Modality

class SyncSummaryAlert(title: String, displayItems: List<SyncSummaryDisplayItem>) : JFXAlert<Void?>(NavigatorState.stage) {

    init {
        val modalPane = SyncSummaryPage(title, displayItems) {
            hide()
        }

        setContent(modalPane.buildNode(BuildContext()))

        modalPane.onCreate()

        initModality(Modality.NONE)

        setAnimation(JFXAlertAnimation.BOTTOM_ANIMATION)

        setOverlayClose(false)
    }
}
