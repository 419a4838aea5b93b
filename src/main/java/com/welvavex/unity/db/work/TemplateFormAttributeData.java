/*
 * Holds one immutable value that a user saved for an attribute of a form definition, identified by
 * user id, form definition id and attribute definition id. All fields are final and set only by
 * the constructor, and toString shows only the attribute definition id and the quoted value, e.g.
 * 12 = 'abc'.
 */
package com.welvavex.unity.db.work;

import java.io.Serializable;

/**
 * Represents template attribute data of a user for a form definition.
 */
public class TemplateFormAttributeData implements Serializable {

    private static final long serialVersionUID = -1;

    private final long userId;
    private final long formDefinitionId;
    private final long attributeDefinitionId;
    private final String value;

    public TemplateFormAttributeData(long userId, long formDefinitionId, long attributeDefinitionId, String value) {
        this.userId = userId;
        this.formDefinitionId = formDefinitionId;
        this.attributeDefinitionId = attributeDefinitionId;
        this.value = value;
    }

    @Override
    public String toString() {
        return attributeDefinitionId + " = '" + value + "'";
    }

    public long getUserId() {
        return userId;
    }

    public long getFormDefinitionId() {
        return formDefinitionId;
    }

    public long getAttributeDefinitionId() {
        return attributeDefinitionId;
    }

    public String getValue() {
        return value;
    }
}
