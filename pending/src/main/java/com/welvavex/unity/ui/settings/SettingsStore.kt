package com.welvavex.unity.ui.settings

import com.welvavex.experimental.uniflow.AppStore

/**
 * The initial state selects group 0, the first option group.
 */
object SettingsStore :
    AppStore<SettingsState>(
        SettingsState(0),
        reducers = listOf(
            ::reduceByUI,
            ::reduceByValue
        )
    )
