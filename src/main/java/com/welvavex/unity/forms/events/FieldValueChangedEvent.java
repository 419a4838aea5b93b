/*
 * Event holding the CustomFieldData of a changed field, fixed at construction and read back
 * through getValue and toString.
 */
package com.welvavex.unity.forms.events;

import com.welvavex.unity.forms.CustomFieldData;

public class FieldValueChangedEvent {

    private final CustomFieldData fieldValue;

    public FieldValueChangedEvent(CustomFieldData fieldValue) {
        this.fieldValue = fieldValue;
    }

    public CustomFieldData getValue() {
        return fieldValue;
    }
    
    @Override
    public String toString() {
        return "FieldValueChangedEvent{" + "fieldValue=" + fieldValue + '}';
    }
}
