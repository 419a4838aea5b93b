/*
 * Immutable store state holding the index of the selected option group.
 */
package com.welvavex.unity.ui.settings

import com.welvavex.unity.State

class SettingsState(val selectedGroup: Int) : State()
