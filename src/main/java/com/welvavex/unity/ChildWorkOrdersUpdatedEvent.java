/*
 * Event naming a work order and the child work order that was updated under it; both ids are set
 * only at construction.
 */
package com.welvavex.unity;

import com.welvavex.util.AbstractEvent;

public class ChildWorkOrdersUpdatedEvent extends AbstractEvent {

    private long workOrderId;
    private long childWorkOrderId;

    public ChildWorkOrdersUpdatedEvent(long workOrderId, long childWorkOrderId) {
        this.workOrderId = workOrderId;
        this.childWorkOrderId = childWorkOrderId;
    }

    public long getWorkOrderId() {
        return workOrderId;
    }

    public long getChildWorkOrderId() {
        return childWorkOrderId;
    }
}
