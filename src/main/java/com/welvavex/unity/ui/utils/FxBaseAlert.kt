/*
 * Records every constructed alert in one shared list, so dismissDialogIfVisible can hide any that
 * are still showing; clear() drops the list without hiding anything.
 */
package com.welvavex.unity.ui.utils

import com.jfoenix.controls.JFXAlert
import javafx.stage.Stage

open class FxBaseAlert(val stage: Stage?) : JFXAlert<Void>(stage) {
	init {
		dialogInstances.add(this)
	}

	companion object {
		private var dialogInstances: MutableList<JFXAlert<Void>?> = mutableListOf()

		fun dismissDialogIfVisible() {
			dialogInstances.forEach { dialogInstance ->
				if (dialogInstance?.isShowing == true) {
					dialogInstance.hideWithAnimation()
				}
			}
		}

		fun clear() {
			dialogInstances = mutableListOf()
		}
	}
}
