/*
 * Links a work order status id to a status group id, and maps the group id to a Name constant for
 * its label. Equality and hashing use both ids, so the same pair stored twice counts as one.
 */
package com.welvavex.unity.db.config;

import java.io.Serializable;

public class WorkOrderStatusGroupData implements Serializable {

    private static final long serialVersionUID = -1L;

    /**
     * Each constant carries a display label and a numeric id; UNKNOWN, with -1, is the fallback
     * for ids that have no constant.
     */
    public enum Name {
        IN_PROGRESS("In Progress",1),
        FIELD_RELEVANT("Field Relevant",2),
        CLOSED("Closed",3),
        MOBILE_NOT_STARTED("Not Started",4),
        MOBILE_STARTED("Started",5),
        MOBILE_COMPLETED("Completed",6),
        MOBILE_FAILED("Failed",7),
        UNKNOWN("Unknown",-1);

        private String name;
        private int id;

        Name(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public int getId() {return this.id;}

        public String getName() {
            return name;
        }

        /**
         * Switches on the numeric id rather than scanning values(). Ids 1 to 7 give their
         * constants, and every other value, -1 included, falls through to UNKNOWN. A new constant
         * needs a case here too.
         */
        static public Name fromId(int testId) {
            switch(testId) {
                case 1:
                    return IN_PROGRESS;
                case 2:
                    return FIELD_RELEVANT;
                case 3:
                    return CLOSED;
                case 4:
                    return MOBILE_NOT_STARTED;
                case 5:
                    return MOBILE_STARTED;
                case 6:
                    return MOBILE_COMPLETED;
                case 7:
                    return MOBILE_FAILED;
                default:
                    return UNKNOWN;
            }
        }
    }

    private final long workOrderStatusId;
    private final  long groupId;

    public WorkOrderStatusGroupData(long workOrderStatusId, long groupId) {
        this.workOrderStatusId = workOrderStatusId;
        this.groupId = groupId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WorkOrderStatusGroupData that = (WorkOrderStatusGroupData) o;

        if (groupId != that.groupId) return false;
        if (workOrderStatusId != that.workOrderStatusId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (workOrderStatusId ^ (workOrderStatusId >>> 32));
        result = 31 * result + (int) (groupId ^ (groupId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "WorkOrderStatusGroupData{" +
                "workOrderStatusId=" + workOrderStatusId +
                ", groupId=" + groupId +
                '}';
    }

    public long getWorkOrderStatusId() {
        return workOrderStatusId;
    }

    public long getGroupId() {
        return groupId;
    }

    public Name getGroupName() {
        // The long groupId is narrowed to int before the lookup, so only its low 32 bits are
        // matched; e.g. 3 gives CLOSED and 9 gives UNKNOWN.
        return Name.fromId((int) groupId);
    }
}
