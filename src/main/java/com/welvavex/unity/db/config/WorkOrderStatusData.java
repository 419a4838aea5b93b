package com.welvavex.unity.db.config;

import com.welvavex.unity.db.config.sql.WorkOrderStatusTable;

import java.io.Serializable;

/**
 * POJO class embodying a work order status: its id and description.
 */
public class WorkOrderStatusData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String description;

    public WorkOrderStatusData(Long id, String description) {
        this.id = id;
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The description of the stored status with this id, or null when there is none.
     */
    public static String getWorkOrderStatusDescription(Long id) {
        if (id == null) {
            return null;
        }
        WorkOrderStatusData status = WorkOrderStatusTable.TABLE.queryById(false, id);
        return status == null ? null : status.getDescription();
    }

    @Override
    public String toString() {
        return description;
    }
}
