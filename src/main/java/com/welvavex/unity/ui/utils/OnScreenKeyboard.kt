/*
 * Shows and hides the Windows touch keyboard and does nothing on other platforms. show decides
 * from two preferences, or, when no override is set, from whether a keyboard is reported present.
 * Both actions run their work through FxPlatform.foreground. The companion's timeout, flag and job
 * hold the delayed-hide state that addOnScreenKeyboardSupport reads and writes.
 */
package com.welvavex.unity.ui.utils

import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.State
import com.welvavex.unity.location.FxLocationManager
import java.io.IOException
import kotlinx.coroutines.Job

class OnScreenKeyboard {
    companion object {
        /**
         * Delay in milliseconds before a deferred hide runs.
         */
        var hideOnScreenKeyboardTimeout = 2000L //2 seconds
        /**
         * Set true by a click or by focus gain, so a pending delayed hide skips its hide call.
         */
        var cancelHideJob = false
        var hideJob: Job? = null

        fun show() {
            if(Platform.isWindows()) {
                // When the override pref is true, the enabled pref alone decides (default false).
                // Otherwise the keyboard is shown only if none is detected.
                val showKeyboard = if(PrefUtils.getInstance().getBooleanPref(State.Prefs.pk_on_screen_keyboard_override.name, false)) {
                    PrefUtils.getInstance().getBooleanPref(State.Prefs.pk_on_screen_keyboard_enabled.name, false)
                } else {
                    !FxLocationManager.isKeyboardPresent(1)
                }
                if(showKeyboard) {
                    (Platform.getInstance() as FxPlatform).foreground {
                        try {
                            // A failure to launch is printed and otherwise ignored.
                            Runtime.getRuntime().exec("cmd.exe /c start TabTip.exe")
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        fun hide() {
            if(Platform.isWindows()) {
                (Platform.getInstance() as FxPlatform).foreground {
                    FxLocationManager.hideTipMainWindow()
                }
            }
        }
    }
}
