/*
 * Non-modal alert owned by NavigatorState.stage that shows a PickListPage for the given items. It
 * slides in from the bottom and closes when the overlay is clicked.
 */
package com.welvavex.unity.ui.utils

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.util.PickListItem
import javafx.stage.Modality

class PickListDialog<T>(val items: List<PickListItem<T>>) : JFXAlert<Void>(NavigatorState.stage) {
    init {
        val page = PickListPage(this, items)
        this.setContent(page.buildNode(BuildContext()))
        // Called only after buildNode has produced the content.
        page.onCreate()
        this.initModality(Modality.NONE)
        this.animation = JFXAlertAnimation.BOTTOM_ANIMATION
        this.isOverlayClose = true
    }
}
