/*
 * Pairs a work order type id, a from-status id and an action id as one immutable value. equals and
 * hashCode both use all three ids, so instances work as keys in hash-based collections, and two
 * objects with the same triple are interchangeable.
 */
package com.welvavex.unity.db.config;

import java.io.Serializable;

public class WorkOrderTypeStatusActionData implements Serializable {

    private static final long serialVersionUID = -1L;

    private final long workOrderTypeId;
    private final long fromStatusId;
    private final long actionId;

    public WorkOrderTypeStatusActionData(final long workOrderTypeId,
            final long fromStatusId, final long actionId) {
        this.workOrderTypeId = workOrderTypeId;
        this.fromStatusId = fromStatusId;
        this.actionId = actionId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        final WorkOrderTypeStatusActionData that = (WorkOrderTypeStatusActionData) o;

        if (actionId != that.actionId)
            return false;
        if (fromStatusId != that.fromStatusId)
            return false;
        if (workOrderTypeId != that.workOrderTypeId)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each long is folded to 32 bits by XOR of its halves, then combined with the 31
        // multiplier; for ids 1, 2 and 3 the result is 1, then 31*1+2 = 33, then 31*33+3 = 1026.
        int result = (int) (workOrderTypeId ^ (workOrderTypeId >>> 32));
        result = (31 * result) + (int) (fromStatusId ^ (fromStatusId >>> 32));
        result = (31 * result) + (int) (actionId ^ (actionId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "WorkOrderTypeStatusActionData{"
                + "workOrderTypeId="
                + workOrderTypeId
                + ", fromStatusId="
                + fromStatusId
                + ", actionId=" + actionId + '}';
    }

    public long getWorkOrderTypeId() {
        return workOrderTypeId;
    }

    public long getFromStatusId() {
        return fromStatusId;
    }

    public long getActionId() {
        return actionId;
    }
}
