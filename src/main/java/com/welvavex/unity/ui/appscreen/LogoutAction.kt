/*
 * Ends the JavaFX application through Platform.exit when invoked.
 */
package com.welvavex.unity.ui.appscreen

import javafx.application.Platform

internal object LogoutAction : () -> Unit {
    override fun invoke() {
        Platform.exit()
    }
}
