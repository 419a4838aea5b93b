/*
 * A single store for SettingsState that starts at group index 0, with reducers reduceByUI and
 * reduceByValue. A SelectOptionGroup action replaces the selected index, and every other action
 * leaves the state unchanged.
 */
package com.welvavex.unity.ui.settings

import com.welvavex.experimental.uniflow.AppStore

import com.welvavex.experimental.uniflow.Action

object SettingsStore :
    AppStore<SettingsState>(
        SettingsState(0),
        reducers = listOf(
            ::reduceByUI,
            ::reduceByValue
        )
    )

fun reduceByUI(state: SettingsState, action: Action): SettingsState = when (action) {
    is SelectOptionGroup -> SettingsState(action.optionGroup)
    else -> state
}

fun reduceByValue(state: SettingsState, action: Action): SettingsState = when (action) {
    else -> state
}
