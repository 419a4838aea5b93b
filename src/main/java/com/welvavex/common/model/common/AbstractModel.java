package com.welvavex.common.model.common;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.SqliteType;

/**
 * A stored object with an id, a description, an active flag and a version, each in its own column.
 */
public class AbstractModel extends AbstractIdentityModel {

    private static final long serialVersionUID = 1L;

    @Column(type = SqliteType.TEXT)
    protected String description;

    @Column(type = SqliteType.INTEGER, nullable = false)
    protected boolean active;


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }


}
