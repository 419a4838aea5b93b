package com.welvavex.unity.forms.attributetype;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.model.forms.AttributeDefinition;

import java.io.Serializable;
import java.util.List;

/** 
 * Represents a small inline list of forms. An example would be if a work order has secondary forms. 
 * @hide
 */
public class TypeFormList extends BaseAbstractType {
	
	@Override
	public boolean valid(Serializable value) {
		// Any List passes, whatever its element type; element contents are not checked.
		return (value == null || value instanceof List<?>);
	}

	@Override
	protected Serializable getValue(AttributeDefinition attributeDefinition, JsonNode jsonValue) throws Exception {
		// todo: implement
		LogUtils.d("FormScripting.toCustomFieldValue(): Not serializing FieldTypeFormList (not implemented).");
		// JSON is never converted for this type, so the value read from JSON is always null.
		return null;
	}
	
	@Override
	protected Serializable _fromStringJsonField(final AttributeDefinition attributeDefinition, final String strVal) {
		// todo: does this make sense? What would the text look like for this type?
		LogUtils.d("FormHelper.fromStringJsonField(): Not converting FieldTypeFormList: " + strVal);
		return null;
	}
	
	@Override
	protected String _toJavascriptLiteral(CustomFieldData customFieldData) {
		LogUtils.i("CustomFieldData.toJavascriptLiteral: Not serializing work order forms.");
		// Returns the text "null" so generated script receives a JavaScript null literal rather
		// than an empty expression.
		return "null";
	}

	@Override
	protected String _toDatabaseString(CustomFieldData customFieldData) {
		// No database string is ever produced for this type.
		return null;
	}
}
