/*
 * Shows a CodedValuePage in a non-modal alert owned by NavigatorState.stage. The page's first
 * callback hides the alert and then calls onHide, and its second calls onSave without closing the
 * alert.
 */
package com.welvavex.unity.ui.codedvalue

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.ui.utils.FxBaseAlert
import javafx.stage.Modality

class CodedValueDialog(
    multiSelect: Boolean,
    customFieldData: CustomFieldData,
    val onSave: () -> Unit,
    val onHide: () -> Unit
) : FxBaseAlert(NavigatorState.stage) {

    init {
        val page = CodedValuePage(multiSelect, customFieldData, {
            hide()
            onHide()
        }, {
            onSave()
        })
        setContent(page.buildNode(BuildContext()))
        page.onCreate()

        initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        // A click on the overlay can close this alert, unlike ChildAttributeDetailsDialog.
        isOverlayClose =  true

    }

}
