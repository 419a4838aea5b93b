/*
 * Sends a toolbar clear to the shared map view controller, if one is set.
 */
package com.welvavex.unity.ui.appscreen

internal object NavToolbarClear : () -> Unit {
    override fun invoke() {
        SharedScreen.mapViewController?.onClear(null)
    }
}
