package com.welvavex.unity.settings.options

import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.settings.OnSettingsChangeListener
import com.welvavex.unity.settings.SettingsItem
import com.welvavex.unity.settings.SettingsSubItem
import com.welvavex.unity.util.getText

/**
 * Class that creates the Other Settings list items displayed to the user
 */
internal object OtherSettings {
    /**
     * Makes the "Other" settings list items
     */
    fun makeOtherOptions( listener: OnSettingsChangeListener) : SettingsItem {

        val items = ArrayList<SettingsSubItem>()
        // Defaults to off, so on first run the switch below starts with its enablingPref key off
        // as well.
        val onScreenKeyboardOverride =
                SettingsSubItem.Builder(
                        getText(R.string.pr_on_screen_keyboard_override),
                        SettingsSubItem.CellType.SWITCH_CELL)
                        .key(State.Prefs.pk_on_screen_keyboard_override.name)
                        .persistent(true)
                        .settingsChangeListener(listener)
                        .defaultValue(false)
                        .reloadParent(true)      // TODO: how can we do this so both enabling_pref's get refreshed?
                        .build()
        // The override goes into the list ahead of the switch that names it as enablingPref.
        items.add(onScreenKeyboardOverride)

        // Given the override key as its enablingPref. Both switches set reloadParent, so the
        // parent reloads after either one changes.
        val onScreenKeyboardEnabled =
                SettingsSubItem.Builder(
                        getText(R.string.pr_on_screen_keyboard_enabled),
                        SettingsSubItem.CellType.SWITCH_CELL)
                        .key(State.Prefs.pk_on_screen_keyboard_enabled.name)
                        .persistent(true)
                        .settingsChangeListener(listener)
                        .defaultValue(false)
                        .reloadParent(true)      // TODO: how can we do this so both enabling_pref's get refreshed?
                        .enablingPref(State.Prefs.pk_on_screen_keyboard_override)
                        .build()
        items.add(onScreenKeyboardEnabled)

        return SettingsItem(getText(R.string.pr_other_settings_title),
                getText(R.string.pr_other_settings_summary), items)
    }
}
