/*
 * Describes a named group of field names tied to one form definition, with a sort order that can
 * change after creation. Identity is the pair of group id and form definition id, while sorting
 * uses the sort order. The field-name list starts empty and is filled by whoever holds the list
 * returned from getFieldNames.
 */
package com.welvavex.unity.db.config;

import com.welvavex.common.util.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Off-line data for groups of fields based on a FormDefinition.
 *
 * Mutable.
 */
public class AttributeDisplayGroupData implements Serializable, Comparable<AttributeDisplayGroupData> {
    private static final long serialVersionUID = (long) -1;

    private final long id;
    private final String description;
    private int sortOrder;
    private final long formDefinition;
    /**
     * Created empty in the constructor and handed out directly by the getter, so callers add names
     * to this same list in place.
     */
    private final List<String> fieldNames;

    public AttributeDisplayGroupData(long id, String description, int sortOrder, long formDefinition) {
        this.id = id;
        this.description = description;
        this.sortOrder = sortOrder;
        this.formDefinition = formDefinition;
        this.fieldNames = new ArrayList<String>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AttributeDisplayGroupData that = (AttributeDisplayGroupData) o;

        if (this.id != that.id) {
            return false;
        }
        return this.formDefinition == that.formDefinition;
    }

    @Override
    public int hashCode() {
        int result = (int) (this.id ^ (this.id >>> 32));
        result = 31 * result + (int) (this.formDefinition ^ (this.formDefinition >>> 32));
        return result;
    }

    @Override
    public int compareTo(AttributeDisplayGroupData other) {
        if (other == null) { // Shouldn't happen anyway
            return 1;
        }
        if (this.equals(other)) {
            return 0;
        }
        // Sorts ascending by sort order: 3 against 5 gives -2, so the first group comes earlier.
        // Groups that are not equal but share a sort order return 0.
        return this.sortOrder - other.sortOrder;
    }

    @Override
    public String toString() {
        return LogUtils.toStringWithValidId(id, description);
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public long getFormDefinition() {
        return formDefinition;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    /**
     * Sort order takes no part in equals or hashCode, so a changed group keeps its place in
     * hash-based collections, but a list sorted earlier must be sorted again.
     */
    public void updateSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
