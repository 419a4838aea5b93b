package com.welvavex.unity.ui.appscreen

import kotlinx.serialization.Serializable

/**
 * Tab display item.
 */
@Serializable
data class FxTabDisplayItem(val index: Int, val title: String, val id: Long, val iconName: String) {
}
