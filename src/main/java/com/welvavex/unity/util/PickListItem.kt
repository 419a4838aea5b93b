package com.welvavex.unity.util

import java.io.Serializable

/**
 * The class creates an Object for item
 */
class PickListItem<T>(val value: T, val text: String, val isHeader: Boolean = false, val showDrillDownArrow: Boolean = false, @Transient val itemSelected: ((item: PickListItem<T>) -> Unit)? = null) : Serializable
