/*
 * Predicate that keeps section header items whose selectable flag equals match; for example, false
 * keeps only the non-selectable ones.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.ui.mapresults.SectionHeaderItem

internal class SelectableMatchFilter(private val match: Boolean) : (SectionHeaderItem) -> Boolean {
    override fun invoke(it: SectionHeaderItem): Boolean {
        return it.isItemSelectable == match
    }
}
