/*
 * Holds one form field's definition and value, along with visibility, indent, override, filter and
 * error state. Every change records a nanosecond timestamp, which callers can check with
 * isModifiedSince. setValue compares the old and new values, stamps the time, clears any shown
 * error (posting an UpdatePageTitleEvent), and can post a sticky FieldValueChangedEvent on the
 * default EventBus. setVisible and setFilteredValues both go through setValue, so the same change
 * rules and events apply. The definition is transient and is rebuilt lazily from its serialized
 * snapshot, so it must always be read through getAttributeDefinition.
 */
package com.welvavex.unity.forms;

import com.welvavex.common.Platform;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.db.config.RelationshipData;
import com.welvavex.unity.forms.events.FieldValueChangedEvent;
import com.welvavex.unity.forms.events.UpdatePageTitleEvent;
import com.welvavex.unity.model.common.ChildAttributeDataList;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.FieldType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Contains the definition (attribute definition) for a custom form field and
 * the value of the field.
 */
public class CustomFieldData implements Serializable {
    private static final long serialVersionUID = -1;

    /**
     * Null after deserialization until getAttributeDefinition rebuilds it from
     * serializedAttributeDefinition.
     */
    private transient AttributeDefinition attributeDefinition;

    private final AttributeDefinition.SerializedAttributeDefinition serializedAttributeDefinition;

    private Serializable value;
    private boolean visible;
    private boolean indent;
    /**
     * Null means no override; the constructor sets false for fields whose definition is hidden by
     * default, and only setVisibleOverride changes it afterwards.
     */
    private Boolean visibleOverride;
    public final boolean multiSelect;
    /**
     * Null means unfiltered; setFilteredValues compares this by reference, and getSpinnerItems
     * passes it on to narrow the options.
     */
    private Set<RelationshipData> filteredValues;

    transient boolean isScriptRunning = false;

    /**
     * Serialized with the object, but System.nanoTime readings are only comparable with other
     * readings from the same running JVM.
     */
    private long lastModifiedNanos = System.nanoTime();

    transient boolean shouldShowError = false;
    /**
     * Deserialization skips field initializers, so a restored instance holds false and null here
     * rather than the values shown.
     */
    transient String errorMsg = "";

    public CustomFieldData(AttributeDefinition attributeDefinition, Serializable value) {
        // Visibility defaults to the definition's own visibility flag.
        this(attributeDefinition, value, attributeDefinition.isVisibility());
    }

    public CustomFieldData(AttributeDefinition attributeDefinition, Serializable value, boolean visible) {
        // Multi-select defaults to the definition's isAllowMultiSelect.
        this(attributeDefinition, value, visible, attributeDefinition.isAllowMultiSelect());
    }

    public CustomFieldData(AttributeDefinition attributeDefinition, Serializable value, boolean visible, boolean multiSelect) {
        if (attributeDefinition == null) {
            throw new IllegalArgumentException("Field may not be null");
        }

        this.multiSelect = multiSelect;

        // The definition's base abstract type decides whether the value, including null, is
        // acceptable; this check runs before any field is assigned.
        if (!attributeDefinition.getBaseAbstractType().valid(value)) {
            throw new IllegalArgumentException(attributeDefinition.getFieldType() + " field '" + attributeDefinition + "'"
                    + " has unexpected data type (found '" + value + "'"
                    + " with type "
                    + (value != null ? value.getClass().getName() : "null") + ")");
        }

        this.attributeDefinition = attributeDefinition;
        this.serializedAttributeDefinition = new AttributeDefinition.SerializedAttributeDefinition(attributeDefinition);

        this.value = value;

        this.visible = visible;
        // Hidden-by-definition fields get an explicit false override; visible ones keep null.
        if (!attributeDefinition.isVisibility()) {
            visibleOverride = false;
        }
    }

    /**
     * A null value always counts as empty; otherwise the answer depends on the field type.
     */
    public boolean isEmpty() {
        if (value == null) {
            return true;
        }

        FieldType fieldType = getAttributeDefinition().getFieldType();
        switch (fieldType) {
            case CODED_VALUE:
                // A coded value counts as empty if it is blank after trimming (for example "  ")
                // or is a zero-length array; any other type counts as filled.
                if (this.value instanceof String) {
                    return TextUtils.isEmpty(((String) this.value).trim());
                }
                if (this.value instanceof String[]) {
                    return ((String[]) this.value).length == 0;
                }
                if (this.value instanceof Serializable[]) {
                    return ((Serializable[]) this.value).length == 0;
                }
                return false;
            case FieldTypeString:
                // Assumes a String value; a value of another type would throw ClassCastException
                // here.
                return TextUtils.isEmpty(((String) this.value).trim());
            case FieldTypeJson:
                // Only an empty ChildAttributeDataList counts as empty; any other JSON value
                // counts as filled.
                return this.value instanceof ChildAttributeDataList
                        && ((ChildAttributeDataList) this.value).isEmpty();
            case FieldTypeAssets:
                // && binds tighter than ||, so this is true for an empty Collection or an empty
                // Map.
                return this.value instanceof Collection
                        && ((Collection) this.value).isEmpty()
                        || this.value instanceof Map
                        && ((Map) this.value).isEmpty();
            default:
                return false;
        }
    }

    public AttributeDefinition getAttributeDefinition() {
        // Lazy rebuild after deserialization, cached in the transient field.
        if (attributeDefinition == null) {
            attributeDefinition = serializedAttributeDefinition.getAttributeDefinition();
        }
        return attributeDefinition;
    }

    public Serializable getValue() {
        return value;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isShouldShowError() {
        return shouldShowError;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isModifiedSince(long nanos) {
        // Strictly greater, so a change stamped at exactly nanos does not count.
        return lastModifiedNanos > nanos;
    }

    public long getLastModifiedNanos() {
        return lastModifiedNanos;
    }

    public void updateLastModifiedNanos(){
        lastModifiedNanos = System.nanoTime();
    }

    public boolean setValue(Serializable value) {
        return setValue(value, true);
    }

    /**
     * A change is detected like this: two non-null Object[] values compare element-wise with
     * Arrays.equals, and any other non-null pair uses equals. Going from null to "" or from "" to
     * null does not count as a change, but going from "a" to null does. On a change, the timestamp
     * is refreshed, any shown error is cleared, and an event is posted only if publish is set. The
     * return value reports whether a change was detected.
     */
    public boolean setValue(Serializable value, boolean publish) {
        boolean changed = false;
        if (this.value != null && value != null) {
            if (this.value instanceof Object[] && value instanceof Object[]) {
                changed = !Arrays.equals((Object[]) this.value, (Object[]) value);
            } else {
                changed = !this.value.equals(value);
            }
        } else if (this.value == null && value != null) {
            //value was null and now isn't - considered changed as long as new value is not empty string
            changed = !"".equals(value);
        } else if (this.value != null) {
            //value had been set and now set to null - considered changed unless it was an empty string
            changed = !"".equals(this.value);
        }
        // Assigned even when unchanged, so null becomes a stored "" without a timestamp or event.
        this.value = value;

        if (changed) {
            this.lastModifiedNanos = System.nanoTime();
            if(isShouldShowError()){
                setShouldShowError(false);
                setErrorMsg("");
                //refresh the page titles now that the error is cleared
                EventBus.getDefault().post(new UpdatePageTitleEvent());
            }
            if (publish) {
                // A sticky post keeps this event for subscribers that register later.
                EventBus.getDefault().postSticky(new FieldValueChangedEvent(this));
            }
        }
        return changed;
    }

    public boolean setVisible(boolean visible) {
        return setVisible(visible, true);
    }

    /**
     * Only a real change refreshes the timestamp and posts an event. Making the field visible
     * again does not restore a value that was cleared when it was hidden.
     */
    public boolean setVisible(boolean visible, boolean publish) {
        boolean changed = this.visible != visible;

        this.visible = visible;

        if (changed) {
            lastModifiedNanos = System.nanoTime();

            // The value is cleared without its own event, since the visibility event below already
            // reports the field.
            if(!visible && getAttributeDefinition().isVisibility()){
                //Clear any value for the hidden field
                setValue(null, false);
            }

            if(publish) {
                EventBus.getDefault().postSticky(new FieldValueChangedEvent(this));
            }
        }
        return changed;
    }

    public void setIndent(boolean indent) {
        // Refreshes the timestamp but posts no event.
        if(this.indent != indent){
            lastModifiedNanos = System.nanoTime();
        }
        this.indent = indent;
    }

    public Boolean isVisibleOverride() {
        return visibleOverride;
    }

    public CustomFieldData setVisibleOverride(Boolean visibleOverride) {
        // Returns this for chaining; updates neither the timestamp nor any event.
        this.visibleOverride = visibleOverride;
        return this;
    }

    /*
     * Sets a mandatory field to its only available spinner value, if there is exactly one
     *
     * @param publish		Flag to indicate whether or not to publish a FieldValueChangedEvent
     * @return true if the value changed
     */
    public boolean setIfMandatory(boolean publish) {
        // Acts only on mandatory fields that have no filter or a filter of at most two entries.
        if(getAttributeDefinition().isMandatory() &&
                (filteredValues == null || (filteredValues.size() <= 2 && getAttributeDefinition().isMandatory()))) {
            List<CustomFieldSpinnerItem> spinnerItems = getSpinnerItems();
            // Either one item is auto-selected, or two items with a leading null placeholder are:
            // [A] gives A, [null, A] gives A, and [A, B] selects nothing.
            if(spinnerItems != null && !spinnerItems.isEmpty() && spinnerItems.size() <= 2) {
                Serializable value = null;
                if(spinnerItems.get(0).getValue() != null && spinnerItems.size() == 1) {
                    value = spinnerItems.get(0).getValue();
                } else if(spinnerItems.get(0).getValue() == null && spinnerItems.size() == 2) {
                    value = spinnerItems.get(1).getValue();
                }

                if(value != null) {
                    // Multi-select fields store a one-element ArrayList, so setValue compares it
                    // with the old value by List equals.
                    if(multiSelect) {
                        ArrayList<Serializable> values = new ArrayList<>();
                        values.add(value);
                        return setValue(values, publish);
                    } else {
                        return setValue(value, publish);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Set filtered values. This affects which items are shown in the spinner; the
     * current value is checked against the remaining items.
     */
    public boolean setFilteredValues(Set<RelationshipData> filteredValues, boolean publish, boolean aggressive) {
        // A new Set with the same contents still counts as changed, while mutating the current Set
        // in place and passing it again does nothing.
        boolean changed = this.filteredValues != filteredValues;
        this.filteredValues = filteredValues;

        if(changed) {
            lastModifiedNanos = System.nanoTime();
            // Read after the filter is assigned, so the items reflect the new filter and the
            // current value.
            List<CustomFieldSpinnerItem> spinnerItems = getSpinnerItems();

            // A default is applied when a filter is set and no value is chosen yet, or when
            // aggressive and the config forces defaults.
            if(filteredValues != null && (value == null
                    || (aggressive && getAttributeDefinition().getConfigObject() != null && getAttributeDefinition().getConfigObject().isForceDefault()))) {
                // go ahead and use default here
                CustomFieldDataUtil.Companion.Result result = CustomFieldDataUtil.setDefaultIfPresent(this, spinnerItems, publish);
                // NO_DEFAULT has no case, so it falls through to the normal reconciliation below.
                switch(result) {
                    case DEFAULT_AND_VALUE_CHANGED:
                        return true;
                    case DEFAULT_AND_VALUE_UNCHANGED:
                        return false;
                }
            }

            boolean valueSet = false;
            // Mandatory fields with at most two options may be auto-filled; if that sets a value,
            // the value checks below are skipped.
            if(spinnerItems != null && spinnerItems.size() <= 2 && getAttributeDefinition().isMandatory()) {
                valueSet = setIfMandatory(publish);
            }

            // With no spinner items, the current value is left untouched.
            if(!valueSet && spinnerItems != null) {
                // An empty array or collection is replaced by null, which counts as a change
                // because it is not "".
                if (isNullOrEmpty(value)) {
                    changed |= setValue(null, publish);
                } else {
                    Collection<Serializable> values = null;
                    // Arrays are viewed as a List and collections are used as they are; any other
                    // value is treated as a single selection.
                    if(value instanceof Serializable[]) {
                        values = Arrays.asList((Serializable[]) value);
                    } else if (value instanceof Collection) {
                        values = (Collection) value;
                    }

                    // A single value is kept only if some item still offers it; otherwise the
                    // default is applied, or the value is cleared.
                    if(values == null) {
                        boolean valueStillValid = false;
                        for(CustomFieldSpinnerItem item : spinnerItems) {
                            if(value.equals(item.getValue())) {
                                valueStillValid = true;
                                break;
                            }
                        }

                        if(!valueStillValid) {
                            CustomFieldDataUtil.Companion.Result result = CustomFieldDataUtil.setDefaultIfPresent(this, spinnerItems, publish);
                            switch (result) {
                                case DEFAULT_AND_VALUE_CHANGED:
                                    return true;
                                case DEFAULT_AND_VALUE_UNCHANGED:
                                case NO_DEFAULT:
                                    changed |= setValue(null, publish);
                                    break;
                            }
                        }
                    } else {
                        // Keeps only the selections still on offer, in spinner order and without
                        // duplicates. For example, value [B, X] with items [A, B, C] gives {B},
                        // which is stored as a LinkedHashSet even if the value was an array
                        // before.
                        LinkedHashSet<Serializable> newValues = new LinkedHashSet<>();
                        for(CustomFieldSpinnerItem item : spinnerItems) {
                            if(values.contains(item.getValue())) {
                                newValues.add(item.getValue());
                            }
                        }

                        if(newValues.isEmpty()) {
                            CustomFieldDataUtil.Companion.Result result = CustomFieldDataUtil.setDefaultIfPresent(this, spinnerItems, publish);
                            switch (result) {
                                case DEFAULT_AND_VALUE_CHANGED:
                                    changed = true;
                                    break;
                                case DEFAULT_AND_VALUE_UNCHANGED:
                                    changed |= setValue(null, publish);
                                    break;
                                case NO_DEFAULT:
                                    changed |= setValue(null, publish);
                                    break;
                            }
                        } else {
                            changed |= setValue(newValues, publish);
                        }
                    }

                }


            }
        }

        // Once the filter reference has changed, changed is already true, so only the default
        // early return of false reports no change.
        return changed;
    }

    /**
     * Unlike isEmpty, a blank string does not count as empty here; only null, a zero-length array
     * or an empty collection does.
     */
    private boolean isNullOrEmpty(Serializable value) {
        if(value == null) {
            return true;
        }

        if(value instanceof Serializable[]) {
            return ((Serializable[]) value).length == 0;
        }

        if (value instanceof Collection) {
            return ((Collection) value).isEmpty();
        }

        return false;
    }

    public List<CustomFieldSpinnerItem> getSpinnerItems() {
        // The items depend on the current filter, the current value and the multi-select flag, and
        // boolean options use the platform's localized true and false labels.
        return getAttributeDefinition().getSpinnerItems(
                true, filteredValues, Platform.getInstance().getString(R.string.feature_boolean_label_true),
                Platform.getInstance().getString(R.string.feature_boolean_label_false), value, multiSelect);
    }

    public boolean isIndent(){
        return indent;
    }

    public boolean isScriptRunning() {
        return isScriptRunning;
    }

    public void setScriptRunning(boolean scriptRunning) {
        isScriptRunning = scriptRunning;
    }

    public void setShouldShowError(boolean shouldShowError) {
        this.shouldShowError = shouldShowError;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * Logs the serialized size of the whole object, then of its definition snapshot, its value and
     * its filter separately.
     */
    public void debugLogSize() {
        LogUtils.logSerializedSize(
                "  CustomFieldData " + getAttributeDefinition().getColumnName(),
                this);
        LogUtils.logSerializedSize(
                "    CustomFieldData.serializedAttributeDefinition",
                serializedAttributeDefinition);
        LogUtils.logSerializedSize(
                "    CustomFieldData.value",
                value);
        LogUtils.logSerializedSize(
                "    CustomFieldData.filteredValues",
                filteredValues);
    }
}
