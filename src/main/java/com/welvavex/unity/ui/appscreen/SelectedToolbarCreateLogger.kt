/*
 * Callback that prints a fixed create message to standard output.
 */
package com.welvavex.unity.ui.appscreen

internal object SelectedToolbarCreateLogger : () -> Unit {
    override fun invoke() {
        println("SelectedToolbar - Create")
    }
}
