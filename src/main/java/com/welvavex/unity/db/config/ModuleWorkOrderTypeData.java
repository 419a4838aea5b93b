/*
 * Records, for one user, that a work order type belongs to a module, plus whether the link is
 * marked as parent. All four values are fixed at construction, and together they form the identity
 * used by equals and hashCode.
 */
package com.welvavex.unity.db.config;

import java.io.Serializable;

/**
* POJO class embodying a module to work order type mapping for a user. All fields are final as this is an immutable object.
*/
public class ModuleWorkOrderTypeData implements Serializable {
    private static final long serialVersionUID = -1L;

    private final long moduleId;
    private final long workOrderTypeId;
    private final long userId;
    private final boolean parent;

    public ModuleWorkOrderTypeData(long moduleId, long workOrderTypeId, long userId, boolean parent) {
        this.moduleId = moduleId;
        this.workOrderTypeId = workOrderTypeId;
        this.userId = userId;
        this.parent = parent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ModuleWorkOrderTypeData that = (ModuleWorkOrderTypeData) o;

        // All four fields must match; the checks stop at the first difference.
        if (moduleId != that.moduleId) {
            return false;
        }
        if (workOrderTypeId != that.workOrderTypeId) {
            return false;
        }
        if (userId != that.userId) {
            return false;
        }
        return parent == that.parent;

    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual multiplier 31; e.g. moduleId 1, workOrderTypeId 2,
        // userId 3 and parent true give ((1*31+2)*31+3)*31+1 = 31807.
        int result = (int) (moduleId ^ (moduleId >>> 32));
        result = 31 * result + (int) (workOrderTypeId ^ (workOrderTypeId >>> 32));
        result = 31 * result + (int) (userId ^ (userId >>> 32));
        result = 31 * result + (parent ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ModuleWorkOrderTypeData{" + "moduleId=" + moduleId + ", workOrderTypeId=" + workOrderTypeId + ", userId=" + userId + ", parent=" + parent + '}';
    }

    public long getModuleId() {
        return moduleId;
    }

    public long getWorkOrderTypeId() {
        return workOrderTypeId;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isParent() {
        return parent;
    }
}
