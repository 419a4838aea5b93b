package com.welvavex.unity.ui.ios.domainitems

import com.welvavex.util.AbstractEvent

/**
 * This event will raise when Domain items query changed.
 */
class CWQueryChangedEvent : AbstractEvent()
