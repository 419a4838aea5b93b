package com.welvavex.unity.ui;

import com.welvavex.util.AbstractEvent;

/**
 * Event to indicate that a ChildDomainItem form was saved.
 */
public class ChildDomainItemFormSavedEvent extends AbstractEvent {
}
