/*
 * Adapts a sort option callback, such as the one SortPopoverPage takes, by handing the option to
 * the screen's sort.
 */
package com.welvavex.unity.ui.domainitems

import com.welvavex.unity.json.config.formdefinition.SortOption

internal class SortPopoverSortAction(private val screen: RelatedDomainItemListScreen) : (SortOption) -> Unit {
    override fun invoke(it: SortOption) {
        screen.sort(it)
    }
}
