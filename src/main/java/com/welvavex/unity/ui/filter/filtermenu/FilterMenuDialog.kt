/*
 * Shows a FilterMenuPage inside a non-modal alert owned by the navigator's stage, sliding in from
 * the bottom. The alert closes when the page invokes its close callback or when the overlay is
 * clicked.
 */
package com.welvavex.unity.ui.filter.filtermenu

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.json.config.formdefinition.FilterConfig
import com.welvavex.unity.ui.DomainItemListType

import javafx.stage.Modality

class FilterMenuDialog(
        domainItemListType: DomainItemListType,
        filterConfig: FilterConfig,
        parentId: Long = 0L,
        attributeId: Long = 0L
) : JFXAlert<Void>(NavigatorState.stage) {
    init {
        // The trailing lambda is the page's close callback, and it hides this alert.
        val page = FilterMenuPage(domainItemListType, filterConfig, parentId, attributeId) {
            hide()
        }

        setContent(page.root)
        initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        isOverlayClose = true
    }
}
