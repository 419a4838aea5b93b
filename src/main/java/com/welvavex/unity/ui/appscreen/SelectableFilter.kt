/*
 * Predicate that keeps section header items that are both selectable and currently selected.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.ui.mapresults.SectionHeaderItem

internal object SelectableFilter : (SectionHeaderItem) -> Boolean {
    override fun invoke(it: SectionHeaderItem): Boolean {
        return it.isItemSelectable && it.isItemSelected
    }
}
