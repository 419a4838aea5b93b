package com.welvavex.unity.json.config.formdefinition;

import java.io.Serializable;

/**
 * Base of the sort and filter options of a form definition: the column an option applies to and
 * the name shown for it.
 */
public abstract class FormOption implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String columnName;
    protected String displayName;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
