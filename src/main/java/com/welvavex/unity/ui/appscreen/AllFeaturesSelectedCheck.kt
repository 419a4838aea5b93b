/*
 * Returns true only for a CellItem whose own section header item is marked selected; every other
 * DataItem gives false.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.ui.mapresults.CellItem
import com.welvavex.unity.ui.mapresults.DataItem

internal object AllFeaturesSelectedCheck : (DataItem) -> Boolean {
    override fun invoke(dataItem: DataItem): Boolean {
        return (dataItem is CellItem) && dataItem.sectionHeaderItem.isItemSelected
    }
}
