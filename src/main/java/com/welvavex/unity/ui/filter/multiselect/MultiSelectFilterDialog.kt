/*
 * Shows MultiSelectFilterPage inside a JFXAlert owned by NavigatorState.stage and passes the
 * alert's hide so the page can close it.
 */
package com.welvavex.unity.ui.filter.multiselect

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.json.config.formdefinition.FilterConfig
import com.welvavex.unity.json.config.formdefinition.FilterOption
import javafx.stage.Modality

class MultiSelectFilterDialog(filterConfig: FilterConfig,
                              filterOption: FilterOption,
                              onFilterUpdated: () -> Unit): JFXAlert<Void>(NavigatorState.stage) {

    init {
        val multiSelectFilterPage = MultiSelectFilterPage(filterConfig, filterOption, onFilterUpdated, this::hide)
        setContent(multiSelectFilterPage.root)
        // A non-modal alert leaves other windows usable, and clicking the overlay closes it.
        initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        isOverlayClose = true
    }
}
