/*
 * Clears the domain item selection on the visible AppScreen. It sets selectedId to -1 and returns
 * the list to single selection, and does nothing when another screen type is visible.
 */
package com.welvavex.unity.ui.forms

import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.AppScreen

import javafx.scene.control.SelectionMode

internal object ResetDomainItemSelection : () -> Unit {
    override fun invoke() {
        if (Navigator.visibleScreen() is AppScreen) {
            (Navigator.visibleScreen() as AppScreen).domainItemsPage!!.apply {
                selectedId = -1L
                listView.selectionModel.selectionMode = SelectionMode.SINGLE
            }
        }
    }

}
