package com.welvavex.experimental.uniflow

/**
 * Reducing this puts value under key in the ItemState, replacing any value the key had.
 */
class AddItemAction(val key: String, val value: String) : Action
