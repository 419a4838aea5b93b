package com.welvavex.unity.forms.events

import com.welvavex.unity.forms.CustomFieldData

/**
 * Event fired when form field labels change
 */
class FieldLabelChangedEvent(val values: List<CustomFieldData>) {
    /**
     * Prints the whole value list, so output length grows with the number of fields.
     */
    override fun toString(): String {
        return "FieldLabelChangedEvent{" + "fieldValues=" + values + '}'
    }
}
