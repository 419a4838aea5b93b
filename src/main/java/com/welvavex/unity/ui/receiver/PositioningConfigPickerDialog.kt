/*
 * Opens a non-modal alert over the navigator's stage that slides in from the bottom and closes
 * when the overlay is clicked. Its content is a PositioningConfigPickerPage built from the title,
 * items and callback. The page's onCreate runs once its root is in place, and its onDestroy runs
 * on close request.
 */
package com.welvavex.unity.ui.receiver

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.ui.utils.FxBaseAlert
import javafx.event.EventHandler
import javafx.scene.control.DialogEvent
import javafx.stage.Modality

class PositioningConfigPickerDialog(
    title: String,
    items: List<PositioningConfigItem>,
    onItemSelected: (PositioningConfigItem) -> Unit
) : FxBaseAlert(NavigatorState.stage) {

    init {

        initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        isOverlayClose = true

        val page = PositioningConfigPickerPage(
            dialog = this,
            title = title,
            listItems = items,
            onItemSelected = onItemSelected
        )

        setContent(page.root)
        page.onCreate()
        onCloseRequest = EventHandler<DialogEvent> { page.onDestroy() }
    }
}
