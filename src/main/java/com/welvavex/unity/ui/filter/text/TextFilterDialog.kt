/*
 * Hosts a TextFilterPage in a non-modal alert on the navigator's stage; the page's close callback
 * hides it, and so does a click on the overlay.
 */
package com.welvavex.unity.ui.filter.text

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.json.config.formdefinition.FilterOption

import javafx.stage.Modality

class TextFilterDialog(
    filterOption: FilterOption,
    onFilterUpdated: () -> Unit
) : JFXAlert<Void>(NavigatorState.stage) {
    init {

        setContent(TextFilterPage(filterOption, onFilterUpdated) {
            hide()
        }.root)
        // NONE leaves the app's other windows usable while the alert is open.
        initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        setOverlayClose(true)
    }
}
