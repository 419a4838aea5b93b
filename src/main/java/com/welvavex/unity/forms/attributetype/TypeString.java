/*
 * Handles plain text form fields, whose values must be a String or null, so every input source is
 * turned into text. JSON numbers and booleans become their text form. Barcode scans are cut to the
 * attribute's length. JavaScript output wraps the escaped value in double quotes.
 */
package com.welvavex.unity.forms.attributetype;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.script.ScriptUtils;

import java.io.Serializable;

public class TypeString extends BaseAbstractType {

    private static final long serialVersionUID = 4787860977819243583L;

    @Override
    public boolean valid(Serializable value) {
        return (value == null || value instanceof String);
    }

    @Override
    protected Serializable getValue(AttributeDefinition attributeDefinition, JsonNode jn) throws Exception {
        if (jn.isTextual()) {
            return jn.textValue();
        } else if (jn.isNumber()) {
            return jn.numberValue().toString();
        } else if (jn.isBoolean()) {
            return jn.asText();
        }
        // Arrays, objects and JSON null are not text, number or boolean, so they fall through to
        // FAIL.
        return FAIL;
    }

    @Override
    protected Serializable _fromStringJsonField(AttributeDefinition attributeDefinition, String strVal) {
        return strVal;
    }

    @Override
    protected Serializable getEsriValue(AttributeDefinition attributeDefinition, Object esriValue) {
        // A null input becomes the text "null" through String.valueOf, not a null value.
        return String.valueOf(esriValue);
    }
    
    @Override
    protected Serializable _fromBarcodeData(AttributeDefinition attributeDefinition, String strVal) {
        // Example: with a length of 10, a 14-character scan keeps its first 10 characters, and a
        // scan of 10 or fewer characters is returned unchanged.
        if (strVal.length() > attributeDefinition.getLength()) {
            LogUtils.i("Scanned data was longer than field max length, trimming: max: " + 
                    attributeDefinition.getLength() + " [" + strVal + "]");
            strVal = strVal.substring(0, attributeDefinition.getLength());
        }
        return strVal;
    }

    @Override
    public String getDisplayString(AttributeDefinition attributeDefinition, Serializable value) {
        // The cast holds for every value that valid accepts, since valid allows only null or a
        // String.
        return (String) value;
    }

    @Override
    public Object _toUnescapedValue(CustomFieldData customFieldData) {
        return customFieldData.getValue();
    }

    @Override
    protected String _toJavascriptLiteral(CustomFieldData customFieldData) {
        return _serializableToJavascriptLiteral(customFieldData.getValue());
    }
    
    String _serializableToJavascriptLiteral(Serializable value) {
        // A null value is turned into the text null by String.valueOf before escaping and is then
        // quoted, so it never becomes a bare JavaScript null.
        return "\"" + ScriptUtils.escape(String.valueOf(value)) + "\"";
    }

    @Override
    protected boolean isSingleLine(AttributeDefinition attributeDefinition) {
        // A length of 50 or less counts as single line, so 50 gives one line and 51 a multi-line
        // field.
        return attributeDefinition.getLength() <= 50;
    }
}
