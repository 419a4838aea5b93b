package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.util.PickListItem

internal object PickListItemOrder : (PickListItem<*>, PickListItem<*>) -> Int {
    override fun invoke(o1: PickListItem<*>, o2: PickListItem<*>): Int {
        // Header items always sort above non-header items
        // Non-header items sort alphabetically
        return when {
            // Two headers compare as equal, so their relative order is kept.
            o1.isHeader && o2.isHeader -> 0
            o1.isHeader -> -1
            o2.isHeader -> 1
            // sorted alphabetically;
            else -> o1.text.compareTo(o2.text)
        }
    }
}
