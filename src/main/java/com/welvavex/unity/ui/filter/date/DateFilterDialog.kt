/*
 * Shows a DateFilterPage in a non-modal alert on the navigator's stage, sliding in from the
 * bottom.
 */
package com.welvavex.unity.ui.filter.date

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.json.config.formdefinition.FilterOption
import javafx.stage.Modality

class DateFilterDialog(
    filterOption: FilterOption,
    onFilterUpdated: () -> Unit
) : JFXAlert<Void>(NavigatorState.stage) {
    init {
        // The alert's own hide is passed to the page as its close action, and clicks on the
        // overlay do not close it.
        val page = DateFilterPage(filterOption, onFilterUpdated, ::hide)
        setContent(page.root)
        initModality(Modality.NONE)
        setAnimation(JFXAlertAnimation.BOTTOM_ANIMATION)
        isOverlayClose = false
    }

}
