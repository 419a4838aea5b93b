/*
 * Extends the shared logout so that, after the base logout runs, the UI pops back to the login
 * screen unless that screen is already visible. The one-argument logout delegates with clearHash
 * set to false.
 */
package com.welvavex.unity

import com.welvavex.unity.location.FxGlobalLocationListener
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.login.LoginScreen
import com.welvavex.unity.ui.mapmanager.porting.BaseMapViewController

class FxState: StateKt() {

    override fun logout(cancelSync: Boolean) {
        logout(cancelSync, false)
    }

    private fun forceLogOut() {
        if(Navigator.visibleScreen() !is LoginScreen) {
            // Passes popTo a block that resets the global location listener, if one exists, and
            // clears the map's initial-extent flag.
            Navigator.popTo(LoginScreen::class.java) {
                FxGlobalLocationListener.getInstance(false)?.reset(null)
                BaseMapViewController.initialExtentSet = false
            }
        }
    }

    override fun logout(cancelSync: Boolean, clearHash: Boolean) {
        super.logout(cancelSync, clearHash)
        forceLogOut()
    }
}
