/*
 * Stands for a photos field whose value this type does not convert. Any value passes validation,
 * JSON input and stored text both become null, script code receives the literal null, and the
 * field is excluded from CSV export.
 */
package com.welvavex.unity.forms.attributetype;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.model.forms.AttributeDefinition;

import java.io.Serializable;
import java.text.ParseException;

public class TypePhotos extends BaseAbstractType {
	
	/**
	 * UID
	 */
	private static final long serialVersionUID = 4942518026106379772L;
	
	@Override
	public boolean valid(Serializable value) {
		return true;
	}
	
	@Override
	protected Serializable getValue(AttributeDefinition attributeDefinition, JsonNode jsonValue) throws Exception {
		return null;
	}

	/**
	 * Not implemented for the Photos type; always returns null.
	 */
	@Override
	protected Serializable _fromStringJsonField(AttributeDefinition attributeDefinition, String strVal) {
		LogUtils.i("Not converting FieldTypePhotos value: '" + strVal + "'");
		return null;
	}
	
	@Override
	public Serializable toCustomFieldValue(AttributeDefinition attributeDefinition, JsonNode jsonValue, boolean reportToUI) throws ParseException {
		return null;
	}

	@Override
	protected String _toJavascriptLiteral(CustomFieldData customFieldData) {
		LogUtils.i("CustomFieldData.toJavascriptLiteral: Not serializing work order forms.");
		return "null";
	}

	@Override
	public boolean isCSVExportable(AttributeDefinition attributeDefinition) {
		return false;
	}
}
