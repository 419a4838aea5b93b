/*
 * Event saying that work orders changed, either for one work order id or, through the no-argument
 * constructor, with no particular id.
 */
package com.welvavex.unity;

import com.welvavex.util.AbstractEvent;

public class WorkOrdersUpdatedEvent extends AbstractEvent {

    private final long workOrderId;

    public WorkOrdersUpdatedEvent() {
        // Uses Long.MIN_VALUE as the id when none is given.
        this(Long.MIN_VALUE);
    }

    public WorkOrdersUpdatedEvent(long workOrderId) {
        this.workOrderId = workOrderId;
    }

    public long getWorkOrderId() {
        return workOrderId;
    }
}
