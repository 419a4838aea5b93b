/*
 * Predicate that keeps section header items whose selected flag equals match; for example, true
 * keeps only the selected ones.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.ui.mapresults.SectionHeaderItem

internal class SelectedMatchFilter(private val match: Boolean) : (SectionHeaderItem) -> Boolean {
    override fun invoke(it: SectionHeaderItem): Boolean {
        return it.isItemSelected == match
    }
}
