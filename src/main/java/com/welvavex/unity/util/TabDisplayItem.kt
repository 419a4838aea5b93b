/*
 * Holds one tab's display data as an immutable, serializable value.
 */
package com.welvavex.unity.util

import kotlinx.serialization.Serializable

/**
 * Because iconId has a default, decoded input may omit it and get 0.
 */
@Serializable
data class TabDisplayItem(
    val title: String,
    val isSelected: Boolean,
    val backgroundColorCode: String,
    val id: Long,
    val iconName: String,
    val iconId: Int = 0,
)
