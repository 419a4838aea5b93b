/*
 * Stands for a signature field that holds no convertible value. Any value passes validation, JSON
 * input reads as null, stored text is logged and discarded as null, and the field is left out of
 * CSV export.
 */
package com.welvavex.unity.forms.attributetype;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.model.forms.AttributeDefinition;

import java.io.Serializable;

public class TypeSignature extends BaseAbstractType {

	/**
	 * UID
	 */
	private static final long serialVersionUID = 7920925367640741273L;
	
	@Override
	public boolean valid(Serializable value) {
		return true;
	}
	
	@Override
	protected Serializable getValue(AttributeDefinition attributeDefinition, JsonNode jsonValue) throws Exception {
		return null;
	}

	/**
	 * Not implemented for the Signature type; always returns null.
	 */
	@Override
	protected Serializable _fromStringJsonField(AttributeDefinition attributeDefinition, String strVal) {
		LogUtils.i("Not converting FieldTypeDomainItems value: '" + strVal + "'");
		return null;
	}

	@Override
	public boolean isCSVExportable(AttributeDefinition attributeDefinition) {
		return false;
	}
}
