/*
 * Converts boolean fields from JSON, stored strings and barcode text into Boolean values, and back
 * into strings for sync, display and JavaScript. All text input goes through one lenient parser.
 * The sync path also accepts numbers and domain-table strings, and logs values it cannot map.
 */
package com.welvavex.unity.forms.attributetype;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.Platform;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.db.config.sql.DomainValueTable;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.model.forms.AttributeDefinition;

import java.io.Serializable;

/**
 * Our boolean type.
 *
 */
public class TypeBoolean extends BaseAbstractType {

    @Override
    public boolean valid(final Serializable testType) {
        if (testType == null || (testType instanceof Boolean)) {
            return true;
        }
        return false;
    }

    @Override
    protected Serializable getValue(AttributeDefinition attributeDefinition, JsonNode jsonValue) {
        // A numeric node such as 1 matches neither branch and returns FAIL, so the base conversion
        // throws a ParseException.
        if (jsonValue.isBoolean()) {
            return jsonValue.booleanValue();
        } else if (jsonValue.isTextual()) { // case for coming from ESRI
            String str = jsonValue.textValue();
            return parseBoolean(str);
        }
        return FAIL;
    }

    /**
     * Parse a given string that represents a boolean value.
     *
     * @param strVal to parse.
     *
     * @return the result of the parse.
     */
    Boolean parseBoolean(String strVal) {
        // True for "1", for "yes" in any case, or for "true" in any case; everything else,
        // including "0", "no" and null, is false, so "YES" gives true and "2" gives false.
        return "1".equals(strVal) || "yes".equalsIgnoreCase(strVal) || Boolean.parseBoolean(strVal);
    }

    @Override
    protected Serializable _fromStringJsonField(AttributeDefinition attributeDefinition,
            String strVal) {
        return parseBoolean(strVal);
    }

    @Override
    protected Serializable _fromBarcodeData(AttributeDefinition attributeDefinition, String strVal) {
        return parseBoolean(strVal);
    }

    /**
     * Numbers compare their long value with 1, so 1 and 1.7 give "true" while 0 and 2 give
     * "false"; Boolean values print as themselves, and any other type is logged and gives null.
     */
    @Override
    public String fromSyncObject(AttributeDefinition attributeDefinition, Serializable value) {
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            String strVal = (String) value;
            // Strings the domain table maps are normalized to "true" or "false"; unmapped
            // non-empty strings are logged and passed through unchanged.
            Boolean booleanValue = DomainValueTable.getBooleanValue(strVal);
            if (booleanValue != null) { // return extracted boolean value as string
                return booleanValue ? "true" : "false";
            } else if (TextUtils.isEmpty(strVal)) {
                return null;
            }
            LogUtils.e("Unexpected value for boolean field. Attribute: " + //
                    attributeDefinition.getId() + " value: " + strVal);
            return strVal; // pass through as best effort
        } else if (value instanceof Number) {
            // case of booleanAsNumber field type
            return ((Number) value).longValue() == 1 ? Boolean.TRUE.toString()
                    : Boolean.FALSE.toString();
        } else if (value instanceof Boolean) {
            return String.valueOf(value);
        }
        LogUtils.e("Unexpected value for boolean field. Attribute: " + //
                attributeDefinition.getId() + " value: " + value);
        return null;
    }

    @Override
    public String getDisplayString(AttributeDefinition attributeDefinition, Serializable value) {
        // Unlike the base, a null value gives null rather than an empty string; other values are
        // cast to Boolean and shown with the localized true or false label.
        return value == null ? null
                : Platform.getInstance()
                        .getString(((Boolean) value) ? R.string.feature_boolean_label_true
                                : R.string.feature_boolean_label_false);
    }

    @Override
    protected String _toJavascriptLiteral(CustomFieldData customFieldData) {
        // The base method has already turned null into "null", so this prints a bare true or false
        // literal.
        return String.valueOf(customFieldData.getValue());
    }
}
