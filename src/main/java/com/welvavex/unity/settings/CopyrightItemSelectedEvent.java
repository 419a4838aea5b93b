package com.welvavex.unity.settings;

/*
* Event indicating a copyright field has been selected from the selection list
*/
public class CopyrightItemSelectedEvent {

    /**
     * Carries no data; only the event type signals the selection.
     */
    public CopyrightItemSelectedEvent() {
    }
}
