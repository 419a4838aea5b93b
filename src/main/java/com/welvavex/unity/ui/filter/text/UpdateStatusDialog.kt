/*
 * Wraps an UpdateStatusPage, built from the given bulk actions and selection callback, in a
 * non-modal alert that animates in from the bottom and closes on an overlay click.
 */
package com.welvavex.unity.ui.filter.text

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.db.config.ActionData

import javafx.stage.Modality

class UpdateStatusDialog(
    availableBulkActions: List<ActionData>,
    onActionSelected: (ActionData) -> Unit
) :
    JFXAlert<Void>(NavigatorState.stage) {

    init {
        // The trailing lambda gives the page a way to hide this dialog.
        setContent(
            UpdateStatusPage(availableBulkActions, onActionSelected) { hide() }.root
        )

        initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        setOverlayClose(true)
    }

}
