/*
 * Converts coded-value (dropdown) field values between JSON, strings, ESRI attribute values,
 * barcode text, display text, JavaScript literals and database strings. Incoming text is parsed as
 * JSON for multi-select fields. Each code is then resolved by validateFieldTypeString, which looks
 * up candidate keys in the attribute definition's getCustomFieldValueInfos map and returns null
 * when none matches. Multi-select values are held as arrays or collections. When a single-select
 * field receives a collection, its output conversions use the first element. Filtering compares
 * the ids of sub-filter items with the string form of the value.
 */
package com.welvavex.unity.forms.attributetype;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.Platform;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.cityworks.common.CommonUtil;
import com.welvavex.unity.cityworks.common.WorkorderAllAttributes;
import com.welvavex.unity.data.SubFilterItem;
import com.welvavex.unity.db.config.sql.DomainValueTable;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.forms.CustomFieldValueInfo;
import com.welvavex.unity.json.config.formdefinition.FilterOption;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.FieldType;
import com.welvavex.unity.ui.DomainItemListType;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

/**
 * Field type for "coded values" - dropdown lists with a preset list of options.
 */
public class TypeCodedValue extends TypeString {

    private static final long serialVersionUID = -1877798174597892874L;

    /**
     * Accepts every value, null included; codes are checked during conversion, not here.
     */
    @Override
    public boolean valid(final Serializable value) {
        return true;
    }

    @Override
    protected Serializable getValue(AttributeDefinition attributeDefinition,
                                    JsonNode jsonValue) {
        // Starts as a top-level value, so a text node may still be parsed as a JSON-encoded
        // multi-select list.
        return getValue(attributeDefinition, jsonValue, false);
    }

    /**
     * Get Value from JSON based value
     * 
     * @param isAChildValue If we've been called recursively
     */
    private Serializable getValue(AttributeDefinition attributeDefinition,
                                  JsonNode jsonValue, boolean isAChildValue) {

        // Passes isAChildValue through, so an element taken from an array is never parsed as JSON
        // again.
        if (jsonValue.isTextual()) {
            String textValue = jsonValue.textValue();
            return _fromStringJsonField(attributeDefinition, textValue, isAChildValue);
        } else if (jsonValue.isInt() || jsonValue.isLong()) {
            // For a string-typed field a JSON number such as 42 is checked as the code "42"; for
            // other fields the long 42 is returned without any domain lookup.
            if (attributeDefinition.getOriginalType().equals(FieldType.FieldTypeString.name())) { // A FieldType.FieldTypeString field can hold a numeric code, which is converted to String
                return validateFieldTypeString(attributeDefinition, String.valueOf(jsonValue.longValue()));
            } else {
                return jsonValue.longValue();
            }
        } else if (jsonValue.isArray()) {
            // Convert every array element recursively.
            ArrayList<Serializable> values = new ArrayList<Serializable>();
            // Each element is converted as a child; an element matching no code comes back null
            // and is still added, so the list keeps the array's length and order.
            for (JsonNode childJsonValue : jsonValue) {
                Serializable childValue = getValue(attributeDefinition, childJsonValue, true);
                values.add(childValue);
            }
            return values;
        } else if (jsonValue.isObject()) {
            // Object nodes are returned as their JSON text without checking them against the
            // codes.
            return jsonValue.toString();
        } else {
            // Booleans, decimal numbers, JSON null and every other node kind give FAIL.
            return FAIL;
        }
    }

    @Override
    protected Serializable _fromStringJsonField(AttributeDefinition attributeDefinition,
                                                String strVal) {
        // A top-level string, so multi-select fields get their JSON parsing step.
        return _fromStringJsonField(attributeDefinition, strVal, false);
    }

    /**
     * Get Value from a string
     * 
     * @param isAChildValue If we've been called recursively
     */
    private Serializable _fromStringJsonField(AttributeDefinition attributeDefinition,
                                              String strVal, boolean isAChildValue) {

        // If we have a multi select field, we will have an array of JSON values to process
        // We can get here from a child field too, so skip over if needed
        // Material_cost_Asset is a coded value but is handled like a multiselect here.
        boolean isCityworksMaterialCostAsset = attributeDefinition.getColumnName()
                                                                  .equals(WorkorderAllAttributes.material_cost_asset.name())
                                               && CommonUtil.isCityworksWorkOrderClassification();

        // Only top-level values are parsed here, and only for multi-select fields or for the
        // material cost asset column when CommonUtil reports a work-order classification; e.g.
        // "[1,2]" becomes an array node whose elements are converted one by one.
        if (!isAChildValue && (attributeDefinition.isAllowMultiSelect() || isCityworksMaterialCostAsset)) {
            try {
                // The parsed tree goes back through getValue, so an array is handled element by
                // element and a bare number such as "5" reaches the numeric branch.
                JsonNode value = JsonUtils.getSharedObjectMapper().readTree(strVal);
                return getValue(attributeDefinition, value);

            } catch (IOException e) {

                // Unparsable text ends with null for a multi-select field; for the material cost
                // asset column it falls through and is checked as a single code.
                if (attributeDefinition.isAllowMultiSelect()) {
                    LogUtils.e("Failed to read JSON value of the attribute: " + attributeDefinition.getColumnName() + " " + e.getMessage());
                    return null;
                }
            }
        }

        // Child elements and single-select values are matched against the codes directly.
        return validateFieldTypeString(attributeDefinition, strVal);
    }

    /**
     * Validates the value against the field's coded values, trying it as String (for FieldType.FieldTypeString fields),
     * then as Long, Boolean or String.
     * 
     * @param strVal string that will be validated
     * @return Validated Value (Boolean, Long, or String), or null if no coded value matches
     */
    private Serializable validateFieldTypeString(
            AttributeDefinition attributeDefinition, String strVal) {

        // Try string first.        
        if (attributeDefinition.getOriginalType().equals(FieldType.FieldTypeString.name())) {
            // For string-typed fields the raw text is tried first, so a code such as "007" matches
            // as text before parsing would turn it into 7.
            Serializable value = strVal;
            // The check is an exact map key lookup, so the key type matters: "5" and the Long 5
            // are different keys.
            if (checkIfValueIsValid(attributeDefinition, value)) { // It is FieldType.FieldTypeString value
                return value;
            }
        }

        // Try number now.
        Serializable value;
        try {
            // E.g. "12" becomes 12L; text like "12.5" or a number beyond the long range throws and
            // moves to the boolean check.
            value = Long.parseLong(strVal);
        } catch (NumberFormatException e) {
            // Try boolean, otherwise return string value
            if ("true".equalsIgnoreCase(strVal) || "false".equalsIgnoreCase(strVal)) {
                // Only "true" or "false", in any letter case, become a Boolean; text such as "yes"
                // stays a String.
                value = Boolean.parseBoolean(strVal);
            } else {
                value = strVal;
            }
        }

        // Only this one candidate is looked up; for a field that is not string-typed, "12" is
        // tried as 12L alone, so a key stored as the text "12" does not match here.
        if (checkIfValueIsValid(attributeDefinition, value)) {
            return value;
        }

        // Null means no code matched, which differs from the FAIL marker the other conversions
        // use.
        return null;
    }

    /**
     * True only when the value is a key of the coded-value map, using the key's equals, so Long 5,
     * Integer 5 and "5" are not interchangeable.
     */
    private boolean checkIfValueIsValid(AttributeDefinition attributeDefinition, Serializable strVal) {
        Map<Serializable, CustomFieldValueInfo> customFieldValueInfos = attributeDefinition.getCustomFieldValueInfos();
        if (!customFieldValueInfos.containsKey(strVal)) {
            return false;
        }

        return true;
    }

    @Override
    protected Serializable getEsriValue(AttributeDefinition attributeDefinition, Object esriValue) {
        // Values that are not a Double, Integer, Short, Long or String, null included, keep FAIL.
        Serializable result = FAIL;
        if (esriValue instanceof Double) {
            // Three key forms are tried in order: the StringUtils formatting, Double.toString such
            // as "3.0", then the truncated long such as 3.
            String formattedStringKey = StringUtils.toString(((Double) esriValue).doubleValue());
            String toStringKey = esriValue.toString();
            // longValue truncates toward zero, so 3.9 gives the key 3.
            long doubleAsLongKey = ((Double)esriValue).longValue();

            if (attributeDefinition.getCustomFieldValueInfos()
                    .containsKey(formattedStringKey)) {
                result = formattedStringKey;
            } else if (attributeDefinition.getCustomFieldValueInfos()
                    .containsKey(toStringKey)) {
                result = toStringKey;
            } else if (attributeDefinition.getCustomFieldValueInfos().containsKey(doubleAsLongKey)) {
                result = doubleAsLongKey;
            } else {
                // No key in the domain matches; fall back to the formatted string.
                LogUtils.w("Failed to match ESRI value with key from domain: " + esriValue + " field " + attributeDefinition.toString());
                // An unmatched double still yields its formatted string rather than FAIL, so the
                // value is kept even though it has no entry in the domain.
                result = formattedStringKey;
            }
        } else if (esriValue instanceof Integer) {
            // Integer and Short widen to Long so they compare equal to Long keys; like Long and
            // String values, they are not checked against the domain.
            result = ((Integer) esriValue).longValue();
        } else if (esriValue instanceof Short) {
            result = ((Short) esriValue).longValue();
        } else if (esriValue instanceof Long) {
            result = (Long) esriValue;
        } else if (esriValue instanceof String) {
            result = (String) esriValue;
        }       

        return result;
    }

    @Override
    protected Serializable _fromBarcodeData(AttributeDefinition attributeDefinition,
                                            String strVal) {
        // Scanned text is resolved to a code in two passes over the domain, first on display
        // names, then on the codes themselves.
        Map<Serializable, CustomFieldValueInfo> customFieldValueInfos = attributeDefinition.getCustomFieldValueInfos();
        if (customFieldValueInfos != null) {
            // First match on the name of the field.
            for (Map.Entry<Serializable, CustomFieldValueInfo> entry: customFieldValueInfos.entrySet()) {
                Serializable value = entry.getKey();
                CustomFieldValueInfo customFieldValueInfo = entry.getValue();
                String displayValue = customFieldValueInfo.getDisplayValue();
                if (displayValue != null && displayValue.equalsIgnoreCase(strVal)) {
                    return value;
                }
            }

            // No luck matching on the name, match on the code then.
            for (Map.Entry<Serializable, CustomFieldValueInfo> entry: customFieldValueInfos.entrySet()) {
                Serializable value = entry.getKey();
                if (value != null && strVal.equals(value.toString())) {
                    return value;
                }
            }
        }

        // Null when there is no coded-value map or neither pass matched.
        return null;
    }

    @Override
    public String getDisplayString(AttributeDefinition attributeDefinition, Serializable rawValue) {
        // Arrays and collections are shown as multi-select lists; any other value is looked up as
        // one code.
        Collection<?> values = null;
        if (rawValue instanceof Serializable[]) {
            values = Arrays.asList((Serializable[]) rawValue);
        } else if (rawValue instanceof Collection<?>) {
            values = (Collection<?>) rawValue;
        }

        String displayValue;
        if (values != null) { // It is a MultiSelect field
            String ellipsis = Platform.getInstance().getString(R.string.ellipsis);

            StringBuilder fullText = new StringBuilder(100);
            StringBuilder truncatedText = new StringBuilder(100);

            if (values.isEmpty()) {
                displayValue = "";
            } else {
                // Items without display text are skipped, so unknown codes leave no empty entries
                // between the commas.
                for (Object item: values) {

                    // Try to get CustomFieldValueInfo based on its value
                    CustomFieldValueInfo customFieldValueInfo = attributeDefinition.getDisplayValue((Serializable) item);

                    // If no info was found, the value may be stored as a boolean equivalent, so look it up that way
                    if (customFieldValueInfo == null) {
                        // When the direct lookup fails, DomainValueTable.getBooleanValue derives a
                        // Boolean from the stored value, and the lookup is retried with that
                        // Boolean as the key.
                        Boolean booleanValue = DomainValueTable.getBooleanValue((Serializable) item);
                        if (booleanValue != null) {
                            customFieldValueInfo = attributeDefinition.getDisplayValue(booleanValue);
                        }
                    }

                    String displayText = customFieldValueInfo == null ? "" : customFieldValueInfo.getDisplayValue();
                    if (!TextUtils.isEmpty(displayText)) {
                        fullText.append(displayText).append(", ");
                        // Texts longer than seven characters are cut to their first six plus the
                        // ellipsis in the short form, e.g. "Concrete" becomes "Concre" followed by
                        // the ellipsis.
                        if (displayText.length() > 7) {
                            truncatedText.append(displayText, 0, 6).append(ellipsis);
                        } else {
                            truncatedText.append(displayText);
                        }
                        truncatedText.append(", ");
                    }
                }

                if (fullText.length() == 0) {
                    displayValue = "";
                } else {
                    // Removes the trailing ", " after the last entry, e.g. "Red, Blue, " becomes
                    // "Red, Blue".
                    fullText.delete(fullText.length() - 2, fullText.length());
                    truncatedText.delete(truncatedText.length() - 2, truncatedText.length());
                    if (fullText.length() < 100) {
                        displayValue = fullText.toString();
                    } else {
                        displayValue = fullText.toString();
                    }
                }
            }
        } else { // It is a single select field
            // Try to get CustomFieldValueInfo based on its value
            CustomFieldValueInfo customFieldValueInfo = attributeDefinition.getDisplayValue(rawValue);

            // If no info was found, the value may be stored as a boolean equivalent, so look it up that way
            if (customFieldValueInfo == null) {
                Boolean booleanValue = DomainValueTable.getBooleanValue(rawValue);
                if (booleanValue != null) {
                    customFieldValueInfo = attributeDefinition.getDisplayValue(booleanValue);
                }
            }

            displayValue = "";
            if (customFieldValueInfo != null) {
                // shouldDisplayCode chooses between showing the code and showing the display name.
                if (attributeDefinition.shouldDisplayCode()) {
                    displayValue = customFieldValueInfo.getDisplayCode();
                } else {
                    displayValue = customFieldValueInfo.getDisplayValue();
                }
            }
        }

        // Falls back to the raw value's string form only when a matched entry has a null text, or
        // null when the raw value is null; a value that matches no entry gives an empty string.
        return displayValue == null ? (rawValue == null ? null : String.valueOf(rawValue)) : displayValue;
    }

    @Override
    public Object _toUnescapedValue(CustomFieldData customFieldData) {
        // Multi-select fields return their array or collection unchanged.
        if (customFieldData.getAttributeDefinition().isAllowMultiSelect()) {
            // It's a multiselect field, return the value as is
            return customFieldData.getValue();
        } else if (customFieldData.getValue() instanceof Serializable[]) {
            // The value should be just the first selection.
            Collection<?> values = Arrays.asList((Serializable[]) customFieldData.getValue());
            // A single-select field holding an array yields its first element, or null when the
            // array is empty.
            return values.isEmpty() ? null : values.iterator().next();
        } else if (customFieldData.getValue() instanceof Collection<?>) {
            // The value should be just the first selection.
            Collection<?> values = (Collection<?>) customFieldData.getValue();
            return values.isEmpty() ? null : values.iterator().next();
        } else {
            return customFieldData.getValue();
        }
    }

    @Override
    protected String _toJavascriptLiteral(CustomFieldData customFieldData) {
        // Multi-select values become a JavaScript array literal, e.g. the Longs 3 and 5 become
        // "[3,5]".
        if (customFieldData.getAttributeDefinition().isAllowMultiSelect()) {
            Collection<Serializable> values;
            if (customFieldData.getValue() instanceof Serializable[]) {
                values = Arrays.asList((Serializable[]) customFieldData.getValue());
            } else if (customFieldData.getValue() instanceof Collection<?>) {
                values = (Collection<Serializable>) customFieldData.getValue();
            } else {
                LogUtils.w("Unexpected type for multiselect field: " + customFieldData);
                // Returns the text "null", so the script receives a JavaScript null literal.
                return "null";
            }

            StringBuilder sb = new StringBuilder("[");
            for (Serializable value: values) {
                sb.append(_serializableToJavascriptLiteral(value)).append(",");
            }
            if (!values.isEmpty()) {
                // Drops the trailing comma; an empty list gives "[]".
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.append("]");
            return sb.toString();
        } else {
            return _serializableToJavascriptLiteral(customFieldData.getValue());
        }
    }

    @Override
    String _serializableToJavascriptLiteral(Serializable value) {
        // Numbers are written bare, e.g. 12L becomes "12"; other values use the string type's
        // formatting.
        if (value instanceof Number) {
            return String.valueOf(value);
        }
        return super._serializableToJavascriptLiteral(value);
    }

    @Override
    protected boolean isSingleLine(AttributeDefinition attributeDefinition) {
        return false;
    }

    @Override
    protected String _toDatabaseString(CustomFieldData customFieldData) {
        try {
            if (customFieldData.getAttributeDefinition().isAllowMultiSelect()) {
                // Multi-select values are stored as JSON text, e.g. the list [1, 2] becomes
                // "[1,2]", which _fromStringJsonField parses back on read.
                return JsonUtils.getSharedObjectMapper().writeValueAsString(customFieldData.getValue());
            } else if (customFieldData.getValue() instanceof Object[]) {
                // The value should be just the first selection.
                Object[] values = (Object[])customFieldData.getValue();
                Object value = null;
                if (values.length > 0) {
                    value = values[0];
                }
                // Stores the first selection as text; an empty array or a null first element falls
                // back to the parent's conversion.
                return value != null ? String.valueOf(value) : super._toDatabaseString(customFieldData);
            } else if (customFieldData.getValue() instanceof Collection<?>) {
                // The value should be just the first selection.
                Collection<?> values = (Collection<?>) customFieldData.getValue();
                Object value = null;
                if (!values.isEmpty()) {
                    value = values.iterator().next();
                }
                return value != null ? String.valueOf(value) : super._toDatabaseString(customFieldData);
            } else {
                return super._toDatabaseString(customFieldData);
            }
        } catch (IOException e) {
            LogUtils.e("Failed to serialize Multiselect attribute to JSON for database: " + e.getMessage(), e);
            // A serialization failure is logged and stores null.
            return null;
        }
    }

    @Override
    public boolean matches(CustomFieldData customFieldData, FilterOption filterOption, Boolean isChildValue) {
        // Child fields build their sub-filters from the child domain item list, other fields from
        // the top-level list.
        DomainItemListType domainItemListType = isChildValue ? DomainItemListType.CHILD_DOMAIN_ITEM
                : DomainItemListType.DOMAIN_ITEM;
        return matches(customFieldData, filterOption, isChildValue,
                filterOption.getSubFilterItems(domainItemListType, null, 0L, 0L));
    }

    @Override
    public boolean matches(CustomFieldData customFieldData, FilterOption filterOption,
                              Boolean isChildDomainItem, TreeSet<SubFilterItem> subFilterItems) {
        boolean matches = false;

        // Items are visited in the TreeSet's sorted order, and only items whose id matches the
        // value take part.
        for (SubFilterItem subFilterItem : subFilterItems) {

            boolean appliesToThisValue = doesSubFilterItemApplyToThisValue(subFilterItem, customFieldData);
            if (!appliesToThisValue) {
                // The subfilter doesn't apply to this field value.
                continue;
            }

            // One checked item that matches is enough; for a multi-select value an unchecked
            // matching item is passed over, so a later item matching another entry can still give
            // a match, while a single-select value stops with no match.
            if (subFilterItem.isChecked()) {
                // One checked item applying to the value is enough for a match.
                matches = true;
                break;
            } else if (!customFieldData.getAttributeDefinition().isAllowMultiSelect()) {
                // A single value field whose only value is unchecked doesn't match.
                matches = false;
                break;
            }
        }
        // False when no item applies, e.g. the value 5 with sub-filter ids "3" and "7" only.
        return matches;
    }

    private boolean doesSubFilterItemApplyToThisValue(SubFilterItem subFilterItem, CustomFieldData customFieldData) {
        boolean appliesToValue = false;
        if (customFieldData.getValue() == null) {
            // An unset value is matched by the "none" subfilter item.
            appliesToValue = subFilterItem.getId().toString().equals("none");
        } else if (!customFieldData.getAttributeDefinition().isAllowMultiSelect()) {
            // String forms are compared, so the Long 5 matches the id "5".
            appliesToValue = subFilterItem.getId().toString().equals(customFieldData.getValue().toString());
        } else {
            Serializable value = customFieldData.getValue();
            Iterable<Serializable> it = null;
            // Multi-select arrays and iterables apply when any element's string form equals the
            // id; a value of any other type never applies.
            if (value instanceof Serializable[]) {
                it = Arrays.asList((Serializable[]) value);
            } else if(value instanceof Iterable<?>) {
                it = (Iterable<Serializable>)value;
            }
            if (it != null) {
                for (Serializable o: it) {
                    if (o != null && subFilterItem.getId().toString().equals(o.toString())) {
                        appliesToValue = true;
                    }
                }
            }
        }
        return appliesToValue;
    }
}
