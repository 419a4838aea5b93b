/*
 * Pushes the login-related screens onto the Navigator: a settings screen built from the
 * login-accessed settings, and the app chooser.
 */
package com.welvavex.unity.ui.login

import com.welvavex.unity.settings.SettingsUtils
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appchooser.AppChooserScreen
import com.welvavex.unity.ui.settings.SettingsScreen
import kotlin.jvm.JvmStatic

class FxLoginManagerHelper {
    companion object {
        @JvmStatic
        fun pushLoginSettingsScreen() {
            Navigator.push(SettingsScreen(SettingsUtils.makeLoginAccessedSettings()))
        }

        @JvmStatic fun pushAppChooserScreen() {
            Navigator.push(AppChooserScreen())
        }
    }
}
