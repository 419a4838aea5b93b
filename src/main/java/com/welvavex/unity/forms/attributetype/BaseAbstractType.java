package com.welvavex.unity.forms.attributetype;

import android.util.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.Platform;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.data.SubFilterItem;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.json.config.formdefinition.FilterOption;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.FieldType;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Abstract type base class.
 *
 */
public abstract class BaseAbstractType implements Serializable {
    /**
     * Values of every subclass are Serializable; results of value parsing are compared by identity
     * with the shared FAIL instance.
     */
    private static final long serialVersionUID = -8511735978109630447L;

    /**
     * Sophistication for returning a fail result from value parsing without allowing for null
     * values.
     */
    protected static final class Fail implements Serializable {
        private static final long serialVersionUID = 1149275764696994018L;

        /**
         * Private so FAIL stays the only instance this code creates, which keeps the identity
         * checks against FAIL meaningful.
         */
        private Fail() {}
    }

    /** Failed to create or parse field value. */
    protected static final Serializable FAIL = new Fail();

    /**
     * Ensure that any subclass methods that return (parameters/fields) are of the specified type.
     * This is to ensure that everyone is using the field types correctly.
     *
     * @param testType the object to test against the expected type.
     *
     * @return was the object the correct type?
     */
    public abstract boolean valid(Serializable testType);

    /**
     * Convert a JSON value to a custom field value.
     *
     * @param attributeDefinition this AttributeDefinition instance.
     * @param jsonValue the JSON value used to generate our attribute.
     * @param reportToUI whether the UI should report errors about this field
     *
     * @return the newly created value or null.
     *
     * @throws ParseException an error occurred parsing your value.
     */
    public Serializable toCustomFieldValue(AttributeDefinition attributeDefinition,
            JsonNode jsonValue, boolean reportToUI) throws ParseException {

        // Default field type implementation.

        String fieldName = attributeDefinition.getColumnName();
        FieldType fieldType = attributeDefinition.getFieldType();
        Serializable result;

        try {
            // Any exception from the subclass conversion is logged and folded into FAIL, so
            // callers only ever see ParseException.
            result = getValueWithNullCheck(attributeDefinition, jsonValue, reportToUI);
        } catch (Exception e) {
            LogUtils.e("Cannot convert '" + fieldName + "' JSON value '" + jsonValue.asText()
                    + "' to " + fieldType + e.getMessage(), e);
            result = FAIL;
        }

        // FAIL, whether returned by getValue or set above, becomes a ParseException with error
        // offset -1. A null result passes through and means an empty or JSON null input.
        if (result == FAIL) {
            // The node-kind dump is built only when LogUtils.isLoggable(Log.VERBOSE) holds, matching the
            // LogUtils.v call, because it calls many accessors.
            if (LogUtils.isLoggable(Log.VERBOSE)) {
                LogUtils.v("  " + "isArray() = " + jsonValue.isArray() + //
                        ", isBigDecimal() = " + jsonValue.isBigDecimal() + //
                        ", isBigInteger() = " + jsonValue.isBigInteger() + //
                        ", isBinary() = " + jsonValue.isBinary() + //
                        ", isContainerNode() = " + jsonValue.isContainerNode() + //
                        ", isDouble() = " + jsonValue.isDouble() + //
                        ", isFloatingPointNumber() = " + jsonValue.isFloatingPointNumber() + //
                        ", isInt() = " + jsonValue.isInt() + //
                        ", isIntegralNumber() = " + jsonValue.isIntegralNumber() + //
                        ", isLong() = " + jsonValue.isLong() + //
                        ", isMissingNode() = " + jsonValue.isMissingNode() + //
                        ", isNull() = " + jsonValue.isNull() + //
                        ", isNumber() = " + jsonValue.isNumber() + //
                        ", isObject() = " + jsonValue.isObject() + //
                        ", isObject() = " + jsonValue.isObject() + //
                        ", isPojo() = " + jsonValue.isPojo() + //
                        ", isTextual() = " + jsonValue.isTextual() + //
                        ", isValueNode() = " + jsonValue.isValueNode());
            }
            throw new ParseException("Cannot convert '" + fieldName + "' JSON to " + fieldType, -1);
        }

        return result;
    }

    /**
     * Get value for JSON values that may contain null values.
     *
     * @param attributeDefinition this AttributeDefinition instance.
     * @param jsonValue the JSON value used to generate our attribute.
     *
     * @return the value for the JSON or null if the given JSON is null.
     *
     * @throws Exception an exception occurred generating the value.
     */
    protected Serializable getValueWithNullCheck(AttributeDefinition attributeDefinition,
            JsonNode jsonValue, boolean reportToUI) throws Exception {

        // A Java null node, a JSON null and text that TextUtils.isEmptyJavascript treats as empty
        // all map to null before getValue runs. getValue therefore only sees non-null nodes.
        if (jsonValue == null //
                || jsonValue.isNull() //
                || (jsonValue.isTextual() && TextUtils.isEmptyJavascript(jsonValue.textValue()))) {
            return null;
        } else {
            Serializable result = getValue(attributeDefinition, jsonValue);
            // A null from getValue is returned as is, not turned into FAIL. It is only logged, and
            // only when reportToUI is set.
            if (result == null && reportToUI) {
                LogUtils.et("Could not apply value " + jsonValue.textValue() + " to field "
                        + attributeDefinition.getId() + " in form definition "
                        + attributeDefinition.getFormDefinitionId());
            }
            return result;
        }
    }

    /**
     * For non-null JSON values, generate the value.
     *
     * @param attributeDefinition this AttributeDefinition instance.
     * @param jsonValue the non-null JSON value.
     *
     * @return the value.
     *
     * @throws Exception an error occurred converting the value.
     */
    protected abstract Serializable getValue(AttributeDefinition attributeDefinition,
            JsonNode jsonValue) throws Exception;

    /**
     * Get the database storage string formatted data. Must not be decoded (eg. Base64) prior to
     * invocation.
     *
     * @param attributeDefinition this AttributeDefinition instance.
     * @param strVal the string value to create our view model object
     *
     * @return the value.
     */
    public Serializable fromStringJsonField(AttributeDefinition attributeDefinition, String strVal) {
        // Null and empty strings short-circuit to null, so _fromStringJsonField never receives
        // them.
        if (TextUtils.isEmpty(strVal)) {
            return null;
        }
        return _fromStringJsonField(attributeDefinition, strVal);
    }

    /**
     * Get the database storage string formatted data as an {@link Object} Version of {@link Object}
     * depends on the field type.
     *
     * @param attributeDefinition this AttributeDefinition instance.
     * @param strVal the string value to create our view model object
     *
     * @return value.
     */
    protected abstract Serializable _fromStringJsonField(AttributeDefinition attributeDefinition,
            String strVal);

    /**
     * Get the database storage string formatted data as an {@link Object} Version of {@link Object}
     * depends on the field type.
     *
     * @param attributeDefinition this AttributeDefinition instance.
     * @param strVal the string value pulled back from the database that needs to be converted to a
     *        sync view object.
     *
     * @return value.
     */
    public Serializable fromDatabaseStringToSyncObject(AttributeDefinition attributeDefinition,
            String strVal) {
        // Defaults to the same parsing as fromStringJsonField. Types whose database form differs
        // override this.
        return fromStringJsonField(attributeDefinition, strVal);
    }

    /**
     * Get the database storage string formatted data as an {@link Object} Version of {@link Object}
     * depends on the field type.
     *
     * @param attributeDefinition this AttributeDefinition instance.
     * @param value the value string.
     *
     * @return the string value of our stored data.
     */
    public String fromSyncObject(AttributeDefinition attributeDefinition, Serializable value) {
        // Default storage form is String.valueOf. Null stays null rather than becoming the text
        // "null".
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Convert a JSON value to a custom field value.
     *
     * @param attributeDefinition this AttributeDefinition instance.
     * @param esriValue the JSON esri value used to generate our attribute.
     *
     * @return the newly created value, possibly null.
     */
    public Serializable esriToCustomFieldValue(AttributeDefinition attributeDefinition,
            Object esriValue) {
        // Both Java null and whatever Platform reports as null yield null without calling
        // getEsriValue.
        if (esriValue == null || Platform.getInstance().isNull(esriValue)) {
            return null;
        }

        // Default field type implementation.

        String fieldName = attributeDefinition.getColumnName();
        FieldType fieldType = attributeDefinition.getFieldType();
        Serializable result = null;

        try {
            result = getEsriValue(attributeDefinition, esriValue);
        } catch (IllegalArgumentException e) { // fail fast due to incorrect implementation.
            throw e;
        } catch (Exception e) { // java.lang.ClassCastException.
            LogUtils.e("Cannot convert '" + fieldName + "' JSON value '" + esriValue.toString()
                    + "' to " + fieldType + " " + e.getMessage(), e);
        }

        // Unlike toCustomFieldValue, a FAIL result here is logged and turned into null rather than
        // thrown.
        if (result == BaseAbstractType.FAIL) {
            LogUtils.e("ESRI value '" + esriValue + "' of type " + esriValue.getClass().getName()
                    + " for " + fieldType + " field '" + fieldName + "' failed to be converted.");
            return null;
        }

        return result;
    }

    /**
     * For ESRI object values, generate the value.
     *
     * @param attributeDefinition our attribute definition.
     * @param esriValue the ESRI value that should have already been checked for null values.
     *
     * @return the generated field value.
     */
    protected Serializable getEsriValue(AttributeDefinition attributeDefinition, Object esriValue) {
        // Default for types without esriValue support. esriToCustomFieldValue rethrows this
        // instead of swallowing it.
        throw new IllegalArgumentException(
                "Unexpected call to esriToCustomFieldValue for " + "unsupported field type.");
    }

    /**
     * Get the object representation of the barcode value strVal.
     *
     * Must not be decoded prior to invocation.
     *
     * @param attributeDefinition this AttributeDefinition instance.
     * @param strVal the string value to create our view model object
     *
     * @return the value.
     */
    public Serializable fromBarcodeData(AttributeDefinition attributeDefinition, String strVal) {
        // Null and empty scans yield null, so _fromBarcodeData never receives them.
        if (TextUtils.isEmpty(strVal)) {
            return null;
        }
        return _fromBarcodeData(attributeDefinition, strVal);
    }

    /**
     * Get the database storage string formatted data as an {@link Object} Version of {@link Object}
     * depends on the field type. The default implementation is to fail for unsupported field types.
     * Concrete classes should override as required.
     *
     * @param attributeDefinition this AttributeDefinition instance.
     * @param strVal the raw string value from the barcode
     *
     * @return the value.
     */
    protected Serializable _fromBarcodeData(AttributeDefinition attributeDefinition, String strVal) {
        // Default for types that cannot take scanned values. It logs a warning and yields null, so
        // the scan sets no value.
        LogUtils.w("Unsupported field type for barcode scanning: "
                + attributeDefinition.getFieldType() + " value: " + strVal);
        return null;
    }

    /**
     * Get the unescaped value of this custom field.
     *
     * @param customFieldData the custom field data.
     *
     * @return the unescaped value to pass to the javascript side.
     */
    public Object toUnescapedValue(CustomFieldData customFieldData) {
        // Null values never reach _toUnescapedValue.
        if (customFieldData.getValue() == null) {
            return null;
        }
        return _toUnescapedValue(customFieldData);
    }

    /**
     * Get the database string escaped data.
     *
     * @param customFieldData that this is operating on.
     *
     * @return the unescaped value to pass to the javascript side.
     */
    public Object _toUnescapedValue(CustomFieldData customFieldData) {
        return customFieldData.getValue();
    }

    /**
     * Get the javascript literal value.
     *
     * @param customFieldData that this is operating on.
     *
     * @return the raw string value that is being serialized to a javascript literal.
     */
    public String toJavascriptLiteral(CustomFieldData customFieldData) {
        // A null value becomes the JavaScript literal null, so overrides only handle non-null
        // values.
        if (customFieldData.getValue() == null) {
            return "null";
        }
        return _toJavascriptLiteral(customFieldData);
    }

    /**
     * Get the database string escaped data.
     *
     * @param customFieldData that this is operating on.
     *
     * @return the raw string value that is being serialized to a javascript literal.
     */
    protected String _toJavascriptLiteral(CustomFieldData customFieldData) {
        // Any type that is serialized to JavaScript must override this, because the default
        // throws.
        throw new IllegalArgumentException(
                "Unexpected call to serialize value to javascript for type: "
                        + customFieldData.getAttributeDefinition().getFieldType());
    }

    /**
     * Get the database string escaped data.
     *
     * @param customFieldData that this is operating on.
     *
     * @return the string that is saved in the database for text search.
     */
    public String toDatabaseString(CustomFieldData customFieldData) {
        // Null stays null, so _toDatabaseString only handles non-null values.
        if (customFieldData.getValue() == null) {
            return null;
        }
        return _toDatabaseString(customFieldData);
    }

    /**
     * Get the database string escaped data.
     *
     * @param customFieldData that this is operating on.
     *
     * @return the string that is saved in the database for text search.
     */
    protected String _toDatabaseString(CustomFieldData customFieldData) {
        return String.valueOf(customFieldData.getValue());
    }

    /**
     * Determine whether this is a single line or multi line field.
     *
     * @param attributeDefinition for its field length configuration.
     *
     * @return whether this is a single line or multi line field.
     */
    protected boolean isSingleLine(AttributeDefinition attributeDefinition) {
        // Default is single line. Subclasses may consult the attribute definition to decide
        // otherwise.
        return true;
    }

    /**
     * Get the string to use when displaying the data.
     *
     * @param attributeDefinition this AttributeDefinition instance.
     * @param value the value to display.
     *
     * @return the string to use when displaying the data.
     */
    public String getDisplayString(AttributeDefinition attributeDefinition, Serializable value) {
        // Null displays as empty text rather than null.
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }

    /**
     * Some field types need a basic display string for sorting or grouping. (e.g. Location will
     * group by city/state/postcode not full address. getBasicDisplayString should return the
     * location as city/state/postcode when getDisplayString returns full address including rooftop)
     *
     * @param attributeDefinition this AttributeDefinition instance.
     * @param value the value to display.
     *
     * @return the string to use for sorting.
     */
    public String getBasicDisplayString(AttributeDefinition attributeDefinition,
            Serializable value) {
        // By default the basic and full display strings are identical, so the comparator's
        // tie-break changes nothing.
        return getDisplayString(attributeDefinition, value);
    }

    /**
     * Get the {@link Comparator} for two {@link CustomFieldData} objects of the same concrete type.
     *
     * @param attributeDefinition this AttributeDefinition instance.
     *
     * @return null if not needed
     */
    public Comparator<Serializable> getComparator(final AttributeDefinition attributeDefinition) {
        // Sorts case-insensitively by the basic display string first, then breaks ties with the
        // full display string. For example, two values with the same city/state/postcode are
        // ordered by full address.
        return new Comparator<Serializable>() {
            @Override
            public int compare(Serializable lhs, Serializable rhs) {
                String lhsDisplayString =
                        getBasicDisplayString(attributeDefinition, lhs),
                        rhsDisplayString = getBasicDisplayString(attributeDefinition, rhs);

                int result = StringUtils.compareIgnoreCase(lhsDisplayString, rhsDisplayString);

                // if the strings are equal, try a full string comparison
                if (result == 0) {
                    result = StringUtils.compareIgnoreCase(
                            getDisplayString(attributeDefinition, lhs),
                            getDisplayString(attributeDefinition, rhs));
                }

                return result;
            }
        };
    }

    /**
     * Determine whether the value of the given {@link CustomFieldData} matches the given filter
     * option based on the field types understanding about how string like fields should be
     * compared.
     *
     * @param customFieldData to match.
     * @param filterOption the filter criteria.
     * @param isChildDomainItem whether the given domain item is a child of another domain item that
     *        has been selected as part of a parent attribute set and domain filter option (null
     *        where not applicable or unknown).
     *
     * @return true, if a match was found, otherwise false.
     */
    public boolean matches(CustomFieldData customFieldData, FilterOption filterOption,
            Boolean isChildDomainItem) {
        // Default implementation for String based fields.
        if (customFieldData.getValue() == null) {
            // A null field value matches only a filter that has no value.
            if (filterOption.getValue() == null) {
                return true;
            }
            return false;
        }
        // A filter with no value matches every non-null field value.
        if (filterOption.getValue() == null) {
            return true;
        }
        // Case-insensitive substring match on toString. For example, a value of "North Gate"
        // matches a filter of "gate".
        return customFieldData.getValue().toString().toLowerCase()
                .contains(filterOption.getValue().toLowerCase());
    }

    /**
     * Determine whether the value of the given {@link CustomFieldData} matches the given filter
     * option based on the field types understanding about how string like fields should be
     * compared.
     *
     * @param customFieldData to match.
     * @param filterOption the filter criteria.
     * @param isChildDomainItem whether the given domain item is a child of another domain item that
     *        has been selected as part of a parent attribute set and domain filter option (null
     *        where not applicable or unknown).
     * @param subFilterItems the collection of subfilters for the field data.
     *
     * @return true, if a match was found, otherwise false.
     */
    public boolean matches(CustomFieldData customFieldData, FilterOption filterOption,
            Boolean isChildDomainItem, TreeSet<SubFilterItem> subFilterItems) {
        // The default ignores subFilterItems and uses the three-argument match.
        return matches(customFieldData, filterOption, isChildDomainItem);
    }

    /**
     * Get the CSV column header for this field.
     *
     * @param attributeDefinition this AttributeDefinition instance.
     *
     * @return the CSV column header for this field.
     */
    public String getCSVHeader(AttributeDefinition attributeDefinition) {
        // The alias name is the header, so it can be null when the definition has no alias.
        return attributeDefinition.getAliasName();
    }

    /**
     * Default implementation. Some fields remain unexportable.
     *
     * attributeDefinition Is visible, active, has an alias name and has no parent.
     *
     * @param attributeDefinition this AttributeDefinition instance.
     *
     * @return whether this field should be exported to CSV.
     */
    public boolean isCSVExportable(AttributeDefinition attributeDefinition) {
        // Only visible, active fields with an alias name and no parent are exported. The alias
        // check matters because getCSVHeader returns that alias.
        return attributeDefinition.isVisibility() && attributeDefinition.getAliasName() != null
                && attributeDefinition.isActive() && attributeDefinition.getParent() == null;
    }

    /**
     * Get the CSV column data for this field based on the active form values.
     *
     * Default implementation uses the given activeForm value.
     *
     * @param attributeDefinition this AttributeDefinition instance.
     * @param formValues the active form values.
     *
     * @return CSV column data for this field based on the current form values.
     */
    public String getCSVData(AttributeDefinition attributeDefinition,
            Map<String, String> formValues) {
        // Looks up by column name, not alias. Yields null when formValues has no entry for this
        // field.
        return formValues.get(attributeDefinition.getColumnName());
    }
}
