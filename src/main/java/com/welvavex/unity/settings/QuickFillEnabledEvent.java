package com.welvavex.unity.settings;

/**
 * Event posted to indicate that quick fill has been enabled.
 */
public class QuickFillEnabledEvent {
}
