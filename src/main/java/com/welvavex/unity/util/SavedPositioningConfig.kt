/*
 * Looks up the positioning configuration whose id is stored in the user-specific preferences.
 */
package com.welvavex.unity.util

import com.welvavex.common.db.CommonDatabaseHelper
import com.welvavex.common.model.location.PositioningConfig
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.State

import kotlin.jvm.JvmStatic

class SavedPositioningConfig {
    companion object {
        @JvmStatic
        fun getPositioningConfig(): PositioningConfig? {
            // Returns null without reading preferences while the user database helper is not
            // initialized.
            if(CommonDatabaseHelper.isUserHelperInitialized()) {
                // A missing preference yields -1, which is passed to findById unchanged.
                val _storedSelectedItemId = PrefUtils.getLocalInstance().getLongPref(State.UserSpecificPrefs.pk_positioning_configuration.name, -1 /* This is the default value if the pref is not found */)
                return PositioningConfig.findById(_storedSelectedItemId)
            }
            return null
        }
    }
}
