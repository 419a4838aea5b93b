/*
 * Sends a toolbar undo to the shared map view controller, if one is set.
 */
package com.welvavex.unity.ui.appscreen

internal object NavToolbarUndo : () -> Unit {
    override fun invoke() {
        SharedScreen.mapViewController?.onUndo(null)
    }
}
