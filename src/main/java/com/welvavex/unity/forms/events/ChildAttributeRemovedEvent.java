package com.welvavex.unity.forms.events;

/**
 * Empty event class to indicate that a child attribute was removed from the parent attribute
 */
public class ChildAttributeRemovedEvent {
    //No fields
}
