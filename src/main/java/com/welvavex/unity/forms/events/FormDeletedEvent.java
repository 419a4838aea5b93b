package com.welvavex.unity.forms.events;

/***
 * An empty event to signal that the feature form has been deleted.
 */
public class FormDeletedEvent {
    //No fields
}
