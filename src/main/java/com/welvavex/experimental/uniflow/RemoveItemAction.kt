package com.welvavex.experimental.uniflow

/**
 * Reducing this drops key and its value from the ItemState.
 */
class RemoveItemAction(val key: String) : Action
