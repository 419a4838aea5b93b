/*
 * Sends a toolbar search to the shared map view controller, if one is set.
 */
package com.welvavex.unity.ui.appscreen

internal object NavToolbarSearch : () -> Unit {
    override fun invoke() {
        SharedScreen.mapViewController?.onSearch(null)
    }
}
