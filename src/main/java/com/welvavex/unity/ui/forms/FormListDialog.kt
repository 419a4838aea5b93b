/*
 * Non-modal alert over the navigator stage that lists form definitions; the page inside receives
 * the dialog's hide as its hide action.
 */
package com.welvavex.unity.ui.forms

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.data.FormDefinitionListItem
import com.welvavex.unity.ui.CreateOrEditFormEvent
import com.welvavex.unity.ui.utils.FxBaseAlert
import javafx.application.Platform
import javafx.stage.Modality
import org.greenrobot.eventbus.EventBus

class FormListDialog(
        title: String,
        formDefinitions: List<FormDefinitionListItem>,
        onFormDefinitionSelected: (FormDefinitionListItem) -> Unit
) : FxBaseAlert(NavigatorState.stage) {

    companion object {
        @JvmStatic
        fun show(title: String, formDefinitions: List<FormDefinitionListItem>, targetId: Long) {
            // The dialog is built on the JavaFX application thread, so show may be called from any
            // thread. Choosing a form posts a sticky CreateOrEditFormEvent carrying targetId,
            // which later subscribers still receive.
            Platform.runLater {
                FormListDialog(title, formDefinitions) { formDefinitionListItem ->
                    EventBus.getDefault().postSticky(CreateOrEditFormEvent(formDefinitionListItem, targetId))
                }.show()
            }
        }
    }

    init {
        setContent(FormListPage(title, formDefinitions, onFormDefinitionSelected, ::hide).root)

        initModality(Modality.NONE)

        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        // Clicking outside the dialog closes it.
        isOverlayClose = true
    }
}
