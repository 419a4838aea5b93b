/*
 * Shows the signature capture page in a non-modal alert on the navigator's stage. The page gets
 * two callbacks: one that posts the saved image with its field as a sticky event bus event, so
 * subscribers registering later still receive it, and one that hides this alert.
 */
package com.welvavex.unity.ui.forms

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.ui.utils.FxBaseAlert
import javafx.application.Platform
import javafx.scene.image.WritableImage
import javafx.stage.Modality
import org.greenrobot.eventbus.EventBus

class CaptureSignatureDialog(signatureField : CustomFieldData, onSignatureSaveButtonPressed : (WritableImage) -> Unit) :
        FxBaseAlert(NavigatorState.stage) {

    init {
        val page = CaptureSignaturePage (onSignatureSaveButtonPressed,  {hide()})

        setContent(page.root)
        initModality(Modality.NONE)
        animation = JFXAlertAnimation.BOTTOM_ANIMATION
        isOverlayClose = false
    }

    companion object {
        @JvmStatic
        fun show(signatureField : CustomFieldData){
            // Building and showing the alert run on the JavaFX application thread, so show can be
            // called from any thread.
            Platform.runLater {
                CaptureSignatureDialog(
                        signatureField,
                        {image -> EventBus.getDefault().postSticky(CaptureSignatureEvent(signatureField, image))}).show()
            }
        }
    }
}
