package com.welvavex.unity.util

/**
 * One choice of an ItemPicker: its id and the text shown for it.
 */
data class Item(val id: Long?, val displayName: String)
