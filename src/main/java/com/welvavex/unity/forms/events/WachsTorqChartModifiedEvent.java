/*
 * Event carrying a FormExtras instance, set in the constructor and returned unchanged by getExtras
 * to whoever handles the event.
 */
package com.welvavex.unity.forms.events;

import com.welvavex.unity.forms.FormExtras;
import com.welvavex.util.AbstractEvent;

public class WachsTorqChartModifiedEvent extends AbstractEvent {

    private FormExtras extras;

    public WachsTorqChartModifiedEvent(FormExtras extras) {
        this.extras = extras;
    }

    public FormExtras getExtras() {
        return extras;
    }

}
