/*
 * Event with no fields, so only its type carries meaning for listeners.
 */
package com.welvavex.unity.forms.events;

import com.welvavex.util.AbstractEvent;

public class UpdatePageTitleEvent extends AbstractEvent {

    //No fields
    
}
