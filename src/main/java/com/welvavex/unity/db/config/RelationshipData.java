/*
 * Describes a link from a value of a parent attribute definition to a value of a child attribute
 * definition, with a flag marking the child value as the default. The short constructors build
 * child-only entries whose ids are -1 and whose parent value is null. Equality covers all six
 * fields, while isAlreadyExist queries the relationship table on the four parent and child columns
 * only, ignoring id and defaultValue.
 */
package com.welvavex.unity.db.config;

import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.db.config.sql.RelationshipTable;

import java.io.Serializable;

/**
 * POJO class embodying a data relationship between two other data instances.
 */
@SuppressWarnings("RedundantIfStatement")
public class RelationshipData implements Serializable {
    private static final long serialVersionUID = -1L;

    private final long id;
    private final long parentAttributeDefinitionId;
    private final String parentValue;
    private final long childAttributeDefinitionId;
    private final String childValue;
    private final boolean defaultValue;

    /**
     * Same as the two-argument form with defaultValue false.
     */
    public RelationshipData(String childValue) {
        this(childValue, false);
    }

    public RelationshipData(String childValue, boolean defaultValue) {
        // -1 fills the row id and both attribute definition ids and null fills the parent value,
        // leaving only the child value and default flag meaningful.
        this(-1, -1, null, -1, childValue, defaultValue);
    }

    public RelationshipData(long id, long parentAttributeDefinitionId, String parentValue, long childAttributeDefinitionId, String childValue, boolean defaultValue) {
        this.id = id;
        this.parentAttributeDefinitionId = parentAttributeDefinitionId;
        this.parentValue = parentValue;
        this.childAttributeDefinitionId = childAttributeDefinitionId;
        this.childValue = childValue;
        this.defaultValue = defaultValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RelationshipData that = (RelationshipData) o;

        if (id != that.id) {
            return false;
        }
        if (parentAttributeDefinitionId != that.parentAttributeDefinitionId) {
            return false;
        }
        if (childAttributeDefinitionId != that.childAttributeDefinitionId) {
            return false;
        }
        if (defaultValue != that.defaultValue) {
            return false;
        }
        // Null-aware comparison: two null values match, and a null never matches a non-null; the
        // child value on the next line follows the same rule.
        if (parentValue != null ? !parentValue.equals(that.parentValue) : that.parentValue != null) {
            return false;
        }
        return childValue != null ? childValue.equals(that.childValue) : that.childValue == null;

    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, counting a null string as 0, so equal instances
        // always get equal hash codes.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (parentAttributeDefinitionId ^ (parentAttributeDefinitionId >>> 32));
        result = 31 * result + (parentValue != null ? parentValue.hashCode() : 0);
        result = 31 * result + (int) (childAttributeDefinitionId ^ (childAttributeDefinitionId >>> 32));
        result = 31 * result + (childValue != null ? childValue.hashCode() : 0);
        result = 31 * result + (defaultValue ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Builds "parent -> child" text from each attribute definition id and value, then wraps it
        // with the row id.
        String parentAttributeDescription = LogUtils.toStringWithValidId(parentAttributeDefinitionId, parentValue);
        String childAttributeDescription = LogUtils.toStringWithValidId(childAttributeDefinitionId, childValue);
        String description = parentAttributeDescription + " -> " + childAttributeDescription;

        return LogUtils.toStringWithValidId(id, description);
    }

    public long getId() {
        return id;
    }

    public long getParentAttributeDefinitionId() {
        return parentAttributeDefinitionId;
    }

    public String getParentValue() {
        return parentValue;
    }

    public long getChildAttributeDefinitionId() {
        return childAttributeDefinitionId;
    }

    public String getChildValue() {
        return childValue;
    }

    public boolean isDefaultValue() {
        return defaultValue;
    }

    /**
     * This method checks if the given <code>relationshipData</code> already exists in the database or not.
     *
     * @param relationshipData The relationship Data object to be verified.
     *
     * @return <code>true</code> if the relationship data already exists in the database otherwise it will return <code>false</code>
     */
    public static boolean isAlreadyExist(RelationshipData relationshipData) {
        // Matches on parent definition id, parent value, child definition id and child value; a
        // row that differs only in id or defaultValue still counts as existing.
        String where = RelationshipTable.RelationshipColumn.PARENT_ATTRIBUTEDEFINITION_ID + " = ? AND " + RelationshipTable.RelationshipColumn.PARENTVALUE + " = ? AND "
                + RelationshipTable.RelationshipColumn.CHILD_ATTRIBUTEDEFINITION_ID + " = ? AND " + RelationshipTable.RelationshipColumn.CHILDVALUE + " = ?";
        // Bound in the same order as the four placeholders above, with the ids turned into
        // strings.
        String[] whereValues = new String[] { String.valueOf(relationshipData.parentAttributeDefinitionId), relationshipData.parentValue,
                String.valueOf(relationshipData.childAttributeDefinitionId), relationshipData.childValue, };
        // True as soon as the query returns at least one row.
        return (RelationshipTable.TABLE.query(false, where, whereValues).size() > 0);
    }

}
