/*
 * Unselects every DataItem in the map screen's observable list, if that list exists, and then
 * refreshes the list.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.ui.mapresults.DataItem

internal class ClearSelectionAndRefresh(private val mapScreen: BaseMapScreen) :
    () -> Unit {

    override fun invoke() {
        mapScreen.dataItemsObservableList?.forEach { (it as DataItem).isItemSelected = false }
        mapScreen.refreshList()
    }
}
