/*
 * Event with no fields of its own, so its type alone carries the meaning; toString wraps the
 * superclass text.
 */
package com.welvavex.unity.ui.map;

import com.welvavex.util.AbstractEvent;

public class ShowCompassViewEvent extends AbstractEvent {

    @Override
    public String toString() {
        return "ShowCompassViewEvent{" +
                "super=" + super.toString() +
                '}';
    }
}
