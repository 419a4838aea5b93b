package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.util.PickListItem

/**
 * Function which will perform the specified callback when a screen item has been selected
 * @property callback (Long) -> Unit
 */
internal class ItemSelectedHandler(private val callback: (Long) -> Unit) :
    (PickListItem<Long>) -> Unit {
    override fun invoke(item: PickListItem<Long>) {
        // Items with a null value are ignored and never reach the callback.
        item.value?.let {
            callback(it)
        }
    }
}
