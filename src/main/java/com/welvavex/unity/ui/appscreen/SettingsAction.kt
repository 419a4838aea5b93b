/*
 * Each run builds new app-accessed settings and pushes a SettingsScreen made from them onto the
 * Navigator.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.settings.SettingsUtils
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.settings.SettingsScreen

internal object SettingsAction : () -> Unit {
    override fun invoke() {
        Navigator.push(SettingsScreen(SettingsUtils.makeAppAccessedSettings()))
    }
}
