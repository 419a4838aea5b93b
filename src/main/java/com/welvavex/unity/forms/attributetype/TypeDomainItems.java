/*
 * Domain-item list fields: valid accepts null or a List, but reading from JSON or strings yields
 * null, and the JavaScript and database forms are a null literal and null, so these values do not
 * pass through scripts or storage.
 */
package com.welvavex.unity.forms.attributetype;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.model.forms.AttributeDefinition;

import java.io.Serializable;
import java.util.List;

/**
 * DomainItem field type, holding a list of domain items.
 */
public class TypeDomainItems extends BaseJsonType {

    public static final String CHILD_WORK_ORDERS_LIST = "list";
    public static final String CHILD_WORK_ORDERS_SUMMARY = "summary";

    private static final long serialVersionUID = -7447269918530011093L;

    @Override
    public boolean valid(Serializable value) {
        return value == null || value instanceof List;
    }

    @Override
    protected Serializable getValue(AttributeDefinition attributeDefinition, JsonNode jsonValue) throws Exception {
        LogUtils.d("FormScripting.toCustomFieldValue(): Not serializing FieldTypeDomainItems (not implemented).");
        // Logs and returns null, so a scripted value leaves the field empty.
        return null;
    }

    @Override
    protected Serializable _fromStringJsonField(AttributeDefinition attributeDefinition, String strVal) {
        LogUtils.d("FormHelper.fromStringJsonField(): Not converting FieldTypeDomainItems: " + strVal);
        return null;
    }

    @Override
    protected String _toJavascriptLiteral(CustomFieldData customFieldData) {
        LogUtils.i("CustomFieldData.toJavascriptLiteral: Not serializing work order forms.");
        // The text "null" gives scripts a JavaScript null literal.
        return "null";
    }

    @Override
    protected String _toDatabaseString(CustomFieldData customFieldData) {
        // Domain items are not stored as a database string.
        return null;
    }
}
