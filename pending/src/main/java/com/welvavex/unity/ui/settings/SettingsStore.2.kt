package com.welvavex.unity.ui.settings

import com.welvavex.experimental.uniflow.Action

/**
 * Selecting an option group replaces the whole state; every other action returns the state
 * unchanged.
 */
fun reduceByUI(state: SettingsState, action: Action): SettingsState = when (action) {
    is SelectOptionGroup -> SettingsState(action.optionGroup)
    else -> state
}

fun reduceByValue(state: SettingsState, action: Action): SettingsState = when (action) {
    else -> state
}
