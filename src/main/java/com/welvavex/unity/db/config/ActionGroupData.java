/*
 * Records one link between an action id and a group id as an immutable serializable pair. Equality
 * and hashing cover both ids, so repeated links collapse to one entry in a set.
 */
package com.welvavex.unity.db.config;

import java.io.Serializable;

/**
 * Off-line unchanging data relating an Action to a group.
 *
 * Immutable.
 */
public class ActionGroupData implements Serializable {
    private static final long serialVersionUID = (long) -1;

    public static final long ACTION_GROUP_ID_FIELD_RELEVANT = 2;

    private final long actionId;
    private final long groupId;

    public ActionGroupData(long actionId, long groupId) {
        this.actionId = actionId;
        this.groupId = groupId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ActionGroupData that = (ActionGroupData) o;

        if (this.actionId != that.actionId) {
            return false;
        }
        if (this.groupId != that.groupId) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (this.actionId ^ (this.actionId >>> 32));
        // Uses the same mix of the two folded ids with a multiplier of 31: actionId 3 with groupId
        // 7 gives 31 * 3 + 7 = 100, and swapping the ids changes the result.
        result = 31 * result + (int) (this.groupId ^ (this.groupId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "ActionGroupData{" +
                "actionId=" + this.actionId +
                ", groupId=" + this.groupId +
                '}';
    }

    public long getActionId() {
        return actionId;
    }

    public long getGroupId() {
        return groupId;
    }
}
