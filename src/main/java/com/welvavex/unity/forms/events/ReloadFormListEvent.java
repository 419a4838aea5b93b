package com.welvavex.unity.forms.events;

import com.welvavex.util.AbstractEvent;

/**
 * Indicates that the Attribute Form List must reload its data.
 *
 */
public class ReloadFormListEvent extends AbstractEvent {
}
