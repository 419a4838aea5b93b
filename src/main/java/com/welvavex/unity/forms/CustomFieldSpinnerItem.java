/*
 * One dropdown option for a custom field. It pairs the stored value with display text taken from a
 * CustomFieldValueInfo (either its description or its id) and with a default flag. Equality and
 * hashing use only the display text and the default flag, so items with the same label and flag
 * but different values are equal.
 */
package com.welvavex.unity.forms;

import com.welvavex.util.android.data.SpinnerItem;

import java.io.Serializable;

public class CustomFieldSpinnerItem implements SpinnerItem<Serializable>, Serializable {
    private static final long serialVersionUID = -3695334823147973840L;

    private final Serializable value;

    private final String displayValue;
    private final boolean defaultValue;

    public CustomFieldSpinnerItem(Serializable value, CustomFieldValueInfo customFieldValueInfo) {
        this(value, customFieldValueInfo, false);
    }

    public CustomFieldSpinnerItem(Serializable value, CustomFieldValueInfo customFieldValueInfo, boolean defaultValue) {
        this(value, customFieldValueInfo, defaultValue, false);
    }

    public CustomFieldSpinnerItem(Serializable value, CustomFieldValueInfo customFieldValueInfo, boolean defaultValue, boolean showCode) {
        this.value = value;

        // Without a value info, the display text is null, and so is toString.
        if(customFieldValueInfo != null) {
            // showCode chooses the DomainValue id's string over its description.
            displayValue = showCode ? customFieldValueInfo.getDisplayCode() : customFieldValueInfo.getDisplayValue();
        } else {
            displayValue = null;
        }

        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return displayValue;
    }

    @Override
    public Serializable getValue() {
        return value;
    }

    @Override
    public String getDisplayValue() {
        return displayValue;
    }

    public boolean isDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomFieldSpinnerItem that = (CustomFieldSpinnerItem) o;

        // The stored value is ignored here; only the default flag and the display text are
        // compared.
        if (defaultValue != that.defaultValue) return false;
        return displayValue != null ? displayValue
                .equals(that.displayValue) : that.displayValue == null;

    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal items hash alike.
        int result = displayValue != null ? displayValue.hashCode() : 0;
        result = 31 * result + (defaultValue ? 1 : 0);
        return result;
    }
}
