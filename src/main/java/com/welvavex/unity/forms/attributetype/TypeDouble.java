/*
 * Converts form attribute values to and from Double. It reads JSON nodes, stored JSON text, map
 * feature values and barcode text, and it writes display text, plain Java objects and script
 * literals. Readers report input they cannot convert either with the base class's FAIL marker or
 * with null, depending on the path.
 */
package com.welvavex.unity.forms.attributetype;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.model.forms.AttributeDefinition;

import java.io.Serializable;

public class TypeDouble extends BaseAbstractType {

	/**
	 * UID
	 */
	private static final long serialVersionUID = 7797318567605951433L;
	
	public TypeDouble() {
		super();
	}
	
	@Override
	public boolean valid(Serializable value) {
		return (value == null || value instanceof Double);
	}

	@Override
	protected Serializable getValue(AttributeDefinition attributeDefinition, JsonNode jsonValue) throws Exception {
		// JSON ints and longs are widened, so 7 becomes 7.0, and text is parsed. A bad string such
		// as "abc" throws NumberFormatException out of this method rather than returning FAIL.
		// Booleans, nulls and objects fall through to FAIL.
		if (jsonValue.isDouble()) {
			// double
			return jsonValue.doubleValue();
		} else if (jsonValue.isInt()) {
			// int
			return (double)jsonValue.intValue();
		} else if (jsonValue.isLong()) {
			// long
			return (double)jsonValue.longValue();
		} else if (jsonValue.isTextual()) {
			// text
			String str = jsonValue.textValue();
			return Double.parseDouble(str);
		}
		
		return FAIL;
	}
	
	@Override
	protected Serializable _fromStringJsonField(final AttributeDefinition attributeDefinition, final String strVal) {
		try {
			return Double.parseDouble(strVal);
		} catch (NumberFormatException e) {
			LogUtils.e("Cannot convert '" + strVal + "' to Double " + e.getMessage(), e);
		}
		
		return null;
	}

	@Override
	protected Serializable getEsriValue(AttributeDefinition attributeDefinition, final Object esriValue) {
		Serializable result = FAIL;
		// Each boxed numeric type is widened to double, and a Float keeps its binary value, so
		// 0.1f becomes 0.10000000149011612. Any other type, such as a String, leaves the result at
		// FAIL.
		if (esriValue instanceof Double)
			result = (Double)esriValue;
		else if (esriValue instanceof Float)
			result = ((Float)esriValue).doubleValue();
		else if (esriValue instanceof Long)
			result = ((Long)esriValue).doubleValue();
		else if (esriValue instanceof Integer)
			result = ((Integer)esriValue).doubleValue();
		else if (esriValue instanceof Short)
			result = ((Short)esriValue).doubleValue();
		
		return result;
	}

	@Override
	protected Serializable _fromBarcodeData(AttributeDefinition attributeDefinition, final String strVal) {
		try {
			return Double.parseDouble(strVal);
		} catch (NumberFormatException e) {
			LogUtils.e("Cannot convert '" + strVal + "' to Double");
		}
		
		return null;
	}
	
	@Override
	public String getDisplayString(AttributeDefinition attributeDefinition, Serializable value) {
		// Callers must pass null, Integer or Double. An Integer such as 5 is first turned into 5.0
		// so it formats the same way as a stored Double.
		if (value == null)
			return "";
		else if (value instanceof Integer)
			// Integer values are shown as Double
			return StringUtils.toString(Double.parseDouble(value.toString()));
		else
			return StringUtils.toString(((Double)value).doubleValue());
	}
	
	@Override
	public Object _toUnescapedValue(CustomFieldData customFieldData) {
		final Serializable value = customFieldData.getValue();
		
		// A value that is neither Double nor Integer is cast to String and parsed, so it must hold
		// numeric text.
		if (value instanceof Double) {
			return value;
		} else if (value instanceof Integer) {
			// Integer values are converted to Double
			return Double.parseDouble(value.toString());
		} else {
			return Double.parseDouble((String)value);
		}
	}
	
	@Override
	protected String _toJavascriptLiteral(CustomFieldData customFieldData) {
		return String.valueOf(customFieldData.getValue());
	}
	
	/**
	 * Converts a string to a Double. Returns null if the string is empty or cannot be converted to a Double.
	 * @param text String that supposedly contains a Double.
	 * @return Either a Double or null if the string couldn't be parsed as a Double.
	 */
	public Double getDoubleFromString(String text) {
		// Unlike getValue, this method catches a parse failure and logs it as a warning, so
		// callers only have to check for null.
		Double value = null;
		if (!TextUtils.isEmpty(text)) {
			try {
				value = Double.parseDouble(text);
			} catch (NumberFormatException e) {
				LogUtils.w("Field cannot parse '" + text + "' as type " + getClass().getSimpleName());
			}
		}
		return value;
	}
}
