/*
 * Picker row with a fixed id and name and a mutable selection flag.
 */
package com.welvavex.unity.ui.receiver

data class PositioningConfigItem(
    val id: Long,
    val name: String,
    var isSelected: Boolean
)
