/*
 * Shows the offline geodatabase status page in a non-modal alert attached to NavigatorState.stage.
 * The page gets a callback that hides this dialog, and its node is set as content before onCreate
 * runs.
 */
package com.welvavex.unity.ui.featurelayers

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import javafx.stage.Modality

class OfflineGeodatabaseStatusListDialog : JFXAlert<Void>(NavigatorState.stage) {
    init {
        // The page cannot close the dialog itself, so it is given this lambda to call.
        val page = OfflineGeodatabaseStatusListPage { this@OfflineGeodatabaseStatusListDialog.hide() }
        setContent(page.buildNode(BuildContext()))
        page.onCreate()
        this.initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        // Clicking the overlay outside the content closes the dialog.
        isOverlayClose = true
    }
}
