/*
 * Reducer for ItemState. Adding sets or overwrites one key, removing drops a key, and clearing
 * empties the map. Other actions return the same instance.
 */
package com.welvavex.experimental.uniflow

fun reduceItemState(state: ItemState, action: Action): ItemState {
    return when (action) {
        is AddItemAction -> {
            // Works on a copy, so the previous state's map is left as it was.
            state.items.toMutableMap().apply {
                this[action.key] = action.value
            }.run {
                ItemState(this)
            }
        }
        is RemoveItemAction -> {
            state.items.toMutableMap().apply {
                remove(action.key)
            }.run {
                ItemState(this)
            }
        }
        is ClearItemsAction -> {
            ItemState()
        }
        else -> {
            // Returning the same instance lets the store's equality check see no change.
            state
        }
    }
}
