/*
 * Shows a modal delete-confirmation dialog with a heading, a message and two buttons. The button
 * labels are read first, then the dialog is built and shown inside the block passed to
 * Platform.getInstance().foreground(true). Confirming hides the dialog and then runs the callback,
 * while cancelling only hides it.
 */
package com.welvavex.unity.ui.utils

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXDialogLayout
import com.welvavex.common.Platform
import com.welvavex.unity.R
import com.welvavex.unity.ui.login.StageController
import javafx.scene.control.Label
import javafx.stage.Modality

object FxDeleteConfirmationAlert {
	fun show(alertTitle: String?, alertMessage: String?, callback: Runnable?) {
		val deleteText = Platform.getInstance().getString(R.string.prompt_delete_ok)
		val cancelText = Platform.getInstance().getString(R.string.cancel)

		Platform.getInstance().foreground(true) {
			val alert = StageController.getInstance().createAlert()
			alert.animation = JFXAlertAnimation.CENTER_ANIMATION

			val alertPositiveAction = JFXButton(deleteText).apply {
				setOnAction {
					alert.hideWithAnimation()
					// With a null callback, the confirm button does the same as cancel.
					callback?.run()
				}
			}
			val cancelAction = JFXButton(cancelText).apply {
				setOnAction { alert.hideWithAnimation() }
			}
			val layout = JFXDialogLayout().apply {
				actions.add(alertPositiveAction)
				actions.add(cancelAction)

				setBody(Label(alertMessage))
				setHeading(Label(alertTitle))
			}
			alert.apply {
				animation = JFXAlertAnimation.CENTER_ANIMATION
				setContent(layout)
				// APPLICATION_MODAL blocks input to the application's other windows until the
				// dialog closes.
				initModality(Modality.APPLICATION_MODAL)
				show()
			}
		}
	}
}
