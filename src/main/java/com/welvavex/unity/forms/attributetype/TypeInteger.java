/*
 * Converts form attribute values to and from Integer, reading JSON nodes, stored text, map feature
 * values and barcode text, and writing plain objects and script literals. Inputs that are not
 * exact int-sized whole numbers produce the FAIL marker, null or a NumberFormatException instead
 * of being rounded.
 */
package com.welvavex.unity.forms.attributetype;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.model.forms.AttributeDefinition;

import java.io.Serializable;

public class TypeInteger extends BaseAbstractType {
	
	/**
	 * UID
	 */
	private static final long serialVersionUID = 8370881464041632309L;
	
	public TypeInteger() {
		super();
	}
	
	@Override
	public boolean valid(Serializable value) {
		boolean valid = (value == null || value instanceof Integer);
		// A Long is the one rejected type that gets a diagnostic warning, and it still counts as
		// invalid.
		if (!valid && value instanceof Long)
			LogUtils.w("Field not valid, perhaps it is supposed to be a field with an associated list of domain values, " +
					"but the domain is empty? If this happens, we end up with an instance of TypeInteger instead of " +
					"TypeCodedValue, and you'll see an error like this? It could also happen if in memory cache is cleared, " +
					"and AttributeDefinition.deepLoad() is called (or still executing) when the user is in the ModuleListScreen. " +
					"At this point, the moduleId will be -1, and assignedTo fields may have no users loaded.");
		return valid;
	}

	@Override
	protected Serializable getValue(AttributeDefinition attributeDefinition, JsonNode jsonValue) throws Exception {
		// Only int-sized JSON numbers pass, so a long such as 3000000000 or a double such as 3.0
		// gives FAIL. Text that is not a whole number throws NumberFormatException to the caller.
		if (jsonValue.isInt()) {
			return jsonValue.intValue();
		} else if (jsonValue.isTextual()) {
			String str = jsonValue.textValue();
			return Integer.parseInt(str);
		}
		
		return FAIL;
	}
	
	@Override
	protected Serializable _fromStringJsonField(final AttributeDefinition attributeDefinition, final String strVal) {
		try {
			return Integer.parseInt(strVal);
		} catch (NumberFormatException e) {
			LogUtils.e("Cannot convert '" + strVal + "' to Integer");
		}
		
		return null;
	}

	@Override
	protected Serializable getEsriValue(AttributeDefinition attributeDefinition, final Object esriValue) {
		Serializable result = FAIL;
		// A Short widens directly, and a Long is narrowed only when it fits, so 42L becomes 42
		// while 3000000000L stays FAIL. Double or Float values are never accepted.
		if (esriValue instanceof Integer)
			result = (Integer)esriValue;
		else if (esriValue instanceof Short)
			result = ((Short)esriValue).intValue();
		else if (esriValue instanceof Long) {
			final Long longValue = (Long)esriValue;
			if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE)
				result = longValue.intValue();
		}
		
		return result;
	}

	@Override
	protected Serializable _fromBarcodeData(AttributeDefinition attributeDefinition, final String strVal) {
		try {
			return Integer.parseInt(strVal);
		} catch (NumberFormatException e) {
			LogUtils.e("Cannot convert '" + strVal + "' to Integer");
		}
		
		return null;
	}
	
	@Override
	public Object _toUnescapedValue(CustomFieldData customFieldData) {
		final Serializable value = customFieldData.getValue();
		
		// Any non-Integer value is cast to String and parsed, so it must hold whole-number text.
		if (value instanceof Integer) {
			return value;
		} else {
			return Integer.parseInt((String)value);
		}
	}

	@Override
	protected String _toJavascriptLiteral(CustomFieldData customFieldData) {
		return String.valueOf(customFieldData.getValue());
	}
	
	/**
	 * Converts a string to an Integer. Returns null if the string is empty or cannot be converted to an Integer.
	 * @param text String that supposedly contains an Integer.
	 * @return Either an Integer or null if the string couldn't be parsed as an Integer.
	 */
	public Integer getIntegerFromString(String text) {
		// Unlike getValue, this method logs a parse failure as a warning and returns null instead
		// of throwing.
		Integer value = null;
		if (!TextUtils.isEmpty(text)) {
			try {
				value = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				LogUtils.w("Field cannot parse '" + text + "' as type " + getClass().getSimpleName());
			}
		}
		return value;
	}
}
