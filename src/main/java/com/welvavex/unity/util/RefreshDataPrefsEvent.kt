package com.welvavex.unity.util

import com.welvavex.util.AbstractEvent

/**
 * Event raised when Data Preferences are updated
 */
class RefreshDataPrefsEvent() : AbstractEvent()
