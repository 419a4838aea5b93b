/*
 * Describes one serializable form page: its description and the ordered names of the fields it
 * shows. It also carries a scroll flag and a public error flag and error count that other code
 * sets directly.
 */
package com.welvavex.unity.forms;

import java.io.Serializable;
import java.util.List;

public class CustomFieldPage implements Serializable {
    private static final long serialVersionUID = -1;

    public static final String FIELD_NAME_RTUS = "rtus";

    private final String description;
    private final List<String> fieldNames;
    /**
     * Every constructor overwrites this; the two-argument one passes true.
     */
    private boolean scrollable = true;
    public boolean shouldShowError = false;
    /**
     * Boxed Integer that starts at 0.
     */
    public Integer errorCount = 0;

    public CustomFieldPage(final String description, final List<String> fieldNames) {
        this(description, fieldNames, true);
    }

    public CustomFieldPage(final String description, final List<String> fieldNames, boolean scrollable) {
        this.description = description;
        this.fieldNames = fieldNames;
        this.scrollable = scrollable;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public boolean isScrollable() {
        return scrollable;
    }
}
