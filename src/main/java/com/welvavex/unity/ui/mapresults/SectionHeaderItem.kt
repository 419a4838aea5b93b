package com.welvavex.unity.ui.mapresults

/**
 *
 * @param isOpened - expand collapse icon for header
 * @param isItemSelectable, - header select behavior
 * @param itemCount - no of items in the header
 */
class SectionHeaderItem(
    var title: String,
    var itemCount:Int,
    var isOpened: Boolean,
    var isItemSelectable: Boolean,
    itemSelected: Boolean
): DataItem() {
    /**
     * Stores the initial selection in the inherited DataItem flag, not a new property.
     */
    init { isItemSelected = itemSelected }
}
