/*
 * Holds toolbar display settings as a uniflow State. Every property is a val with a default, so
 * each change needs a new instance. It is not a data class, so it has no copy or value equality.
 * The defaults give a black bar with a centred white title, a back button and no actions.
 */
package com.welvavex.experimental.framework.widgets

import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.ui.Color
import com.welvavex.experimental.uniflow.State

class NavigationToolbarState(
    val title: String = "",
    val isTitleCentered: Boolean = true,
    val isBackButtonVisible: Boolean = true,
    val isMenuButtonVisible: Boolean = false,
    val backgroundColor: Color = Colors.black,
    val titleColor: Color = Colors.white,
    val nonPriorityCount: Int = 0,
    val priorityCount: Int = 0,
    val actions: List<ActionItem> = emptyList(), // Actions for the Toolbar
    val overflowActions: List<ActionItem> = emptyList(),// Actions that are hidden behind the "More" overflow menu button
    val showUnderline: Boolean = false,
) :
    State
