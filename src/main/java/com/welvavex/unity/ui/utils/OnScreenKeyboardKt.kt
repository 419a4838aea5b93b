/*
 * Adds click and focus handlers to a text control so the on-screen keyboard shows on click or
 * focus gain. On focus loss it hides either at once or after hideOnScreenKeyboardTimeout, unless
 * input returns first.
 */
@file:JvmName("OnScreenKeyboardKt")

package com.welvavex.unity.ui.utils

import javafx.scene.control.TextInputControl
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun TextInputControl.addOnScreenKeyboardSupport(hideImmediately: Boolean = true) {
    setOnMouseClicked {
        OnScreenKeyboard.cancelHideJob = true
        OnScreenKeyboard.hideJob?.cancel()
        OnScreenKeyboard.show()
    }
    focusedProperty().addListener { _, _, newState ->
        if(newState == true) {
            OnScreenKeyboard.cancelHideJob = true
            OnScreenKeyboard.hideJob?.cancel()
            OnScreenKeyboard.show()
        } else {
            // Cancels any earlier pending hide and clears the flag, so the new hide goes ahead
            // unless a click or focus sets the flag again.
            OnScreenKeyboard.hideJob?.cancel()
            OnScreenKeyboard.cancelHideJob = false
            if(hideImmediately) {
                OnScreenKeyboard.hide()
            } else {
                OnScreenKeyboard.hideJob = GlobalScope.launch  {
                    delay(OnScreenKeyboard.hideOnScreenKeyboardTimeout)
                    // The flag is rechecked after the delay, so a click or focus that sets it also
                    // stops a hide whose delay has already finished.
                    if(!OnScreenKeyboard.cancelHideJob) {
                        OnScreenKeyboard.hide()
                    }
                }
            }
        }
    }
}
