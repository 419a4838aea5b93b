/*
 * Converts a parent attribute whose value is a list of child rows, where each row maps a child
 * column name to a value converted by that child's own type. JSON arrays, or stored text holding
 * one, are read row by row through the child attributes. Lists are written back as JSON for
 * scripts and the database, and are joined into a summary string for display.
 * getDisplayableListOfChildAttributes picks the child definitions a summary shows, and the field
 * is not CSV-exportable.
 */
package com.welvavex.unity.forms.attributetype;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.Platform;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.model.common.ChildAttributeData;
import com.welvavex.unity.model.common.ChildAttributeDataList;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TypeJson extends BaseJsonType {

	/**
	 * UID
	 */
	private static final long serialVersionUID = 4621747851854148660L;
	
	public static String cityworks_elm_cost_status_key = "cost_status";

	@Override
	public boolean valid(Serializable value) {
		return (value == null || value instanceof ChildAttributeDataList);
	}

	@Override
	protected Serializable getValue(AttributeDefinition parent, JsonNode jsonValue) throws Exception {
		// With no child definitions there is nothing to map, so any input, even a non-array,
		// yields an empty list.
		if (parent.getChildren() == null) {
			return new ChildAttributeDataList();
		}
		
		if (jsonValue.isArray()) {
			final ChildAttributeDataList result = new ChildAttributeDataList();
			// Each array element becomes one row, and every configured child column is read from
			// it through the child's type. A single FAIL aborts the whole array, so no partly
			// converted list is returned. Example: [{"a":1},{"a":2}] with one child a gives two
			// rows.
			for (final JsonNode childValue : jsonValue) {
				final ChildAttributeData childAttributeData = new ChildAttributeData();
				for (final AttributeDefinition childAttribute : parent.getChildren()) {
					JsonNode childAttributeValue = childValue.get(childAttribute.getColumnName());
					final Serializable value = childAttribute.getBaseAbstractType().getValueWithNullCheck(childAttribute, childAttributeValue, false);
					if (value == FAIL) {
						LogUtils.e("Failed convert to type " + childAttribute.getType() + 
								" value: " + childAttributeValue.asText());
						return FAIL;
					}
					childAttributeData.set(childAttribute.getColumnName(), value);
				}
				
				result.addOrReplace(childAttributeData);
			}
			
			return result;
		} else {
			LogUtils.e("Cannot convert to type FieldTypeJson, expected an array. field: " + parent.getColumnName() + " value: " + jsonValue.asText());
			return FAIL;
		}
	}
	
	@Override
	protected Serializable _fromStringJsonField(final AttributeDefinition parent, final String strVal) {	
		try {
			// The text is parsed with the shared Jackson mapper and run through the same
			// null-checked reader as JSON input. A FAIL is turned into an exception, so both FAIL
			// and malformed JSON end in the one catch, which logs and returns null.
			final JsonNode value = JsonUtils.getSharedObjectMapper().readTree(strVal);
			
			final Serializable parsedValue = getValueWithNullCheck(parent, value, false);
			if (parsedValue == FAIL)
				throw new Exception("Failed to convert to type FieldTypeJson field: " + parent.getColumnName() + " value: " + strVal);
			return parsedValue;
		} catch (Exception e) {
			LogUtils.e("Cannot convert to type FieldTypeJson error: " + e.getMessage() + " value: '" + strVal + "'",e);
		}
		
		return null;
	}
	
	public static String getFormattedTextForCityworksELM(String key, ChildAttributeData attributeData, boolean isHrsField) {
		// The value under key must be a Double. The usual default-locale DecimalFormat keeps at
		// most three fraction digits, so 1.0 and 1.0004 both format as "1" and pick the singular
		// label, while 2.5 gives "2.5" with the plural label.
		final Double value = (Double)attributeData.getValues().get(key);
		final DecimalFormat decimalFormat = new DecimalFormat();
		String result = decimalFormat.format(value);

		String formattedString = "";
		if (result.equals("1")) {
			formattedString = isHrsField ? Platform.getInstance().getString(R.string.labor_hours_singular)
					: Platform.getInstance().getString(R.string.equipment_units_singular);
		} else {
			formattedString = isHrsField ? Platform.getInstance().getString(R.string.labor_hours)
					: Platform.getInstance().getString(R.string.equipment_units);
		}
		
		return (result + " " + formattedString);
	}
	
	@Override
	protected String _toJavascriptLiteral(CustomFieldData customFieldData) {		
		try {
			return JsonUtils.getSharedObjectMapper().writeValueAsString(customFieldData.getValue());
		} catch (IOException e) {
			LogUtils.e("Failed to serialize ChildAttributeDataList to JSON: " + e.getMessage(), e);
		}
		
		return "null";
	}
	
	/**
	 * This method uses the summary display fields, if present, to determine which list of attributes should be displayed to the user.
	 * The order of the attributes will be retained as per the order of the summary display fields
	 * @param parentAttribute - The parent attribute which has the attribute values
	 * @return  The list of attribute definitions which the user should see.
	 */
	public List<AttributeDefinition> getDisplayableListOfChildAttributes(AttributeDefinition parentAttribute) {
		final List<AttributeDefinition> childAttributeDefinitions = new ArrayList<AttributeDefinition>();
		
		if (parentAttribute == null) {
			// Nothing to show
			return childAttributeDefinitions;
		}
		
		// Without a config object or summary list, every child is shown in definition order.
		if (parentAttribute.getConfigObject() == null || 
				(parentAttribute.getConfigObject() != null && parentAttribute.getConfigObject().getSummaryDisplayFields() == null)) {
			// No summary configured, so show all the child fields.
			if (parentAttribute.getChildren() != null)
				childAttributeDefinitions.addAll(parentAttribute.getChildren());
			return childAttributeDefinitions;
		} else {
			if (parentAttribute.getConfigObject() != null) {
				// The summary fields indicate which fields should be displayed. Sort them in the same order as they were received
				final List<String> summaryDisplayFields = parentAttribute.getConfigObject().getSummaryDisplayFields();
				// Output follows the summary order, not the child order: summary [b, a] over
				// children [a, b, c] gives [b, a]. Names with no matching child are skipped, and a
				// non-null but empty summary gives an empty list rather than all children.
				if (summaryDisplayFields != null && summaryDisplayFields.size() > 0) {
					for (String summaryDisplayField : summaryDisplayFields) {
						for (AttributeDefinition attributeDefinition : parentAttribute.getChildren()) {
							if (summaryDisplayField.equals(attributeDefinition.getColumnName())) {
								childAttributeDefinitions.add(attributeDefinition);
								break;
							}
						}
					}
				}
				
				return childAttributeDefinitions;
			}
		}
		
		return childAttributeDefinitions;
	}

	@Override
	protected String _toDatabaseString(CustomFieldData customFieldData) {
		
		// Unlike the script literal, a serialization failure here returns null rather than the
		// text "null".
		try {
			return JsonUtils.getSharedObjectMapper().writeValueAsString(customFieldData.getValue());
		} catch (IOException e) {
			LogUtils.e("Failed to serialize ChildAttributeDataList to JSON for database: " + e.getMessage(), e);
			return null;
		}
		
	}
	
	@Override
	public String getDisplayString(AttributeDefinition attributeDefinition, Serializable value) {
		// Anything other than a child-row list, including null, displays as Empty.
		if (value instanceof ChildAttributeDataList) {
			final ChildAttributeDataList childAttributeData = (ChildAttributeDataList)value;
			if (childAttributeData.isEmpty()) {
				return "Empty";
			}
			
			if (attributeDefinition.getChildren() != null && !attributeDefinition.getChildren().isEmpty()) {
				final StringBuilder sb = new StringBuilder();
				// Each row's child values are formatted by their own types and joined with ", ",
				// and rows are joined with " - ". Child values that are null are left out.
				// Example: rows {a:1,b:x} and {a:2,b:y} give "1, x - 2, y" when each child
				// displays its value as is.
				for (ChildAttributeData childValue : childAttributeData) {
					for (AttributeDefinition childAttribute : attributeDefinition.getChildren()) {
						Object childAttributeValue = childValue.getValues().get(childAttribute.getColumnName());
						if (childAttributeValue instanceof Serializable) {
							sb.append(childAttribute.getBaseAbstractType().getDisplayString(childAttribute, (Serializable)childAttributeValue));
							sb.append(", ");
						}
					}
					
					// Remove last ', '
					if (sb.length() >= 2 && ", ".contentEquals(sb.subSequence(sb.length() - 2, sb.length())))
						sb.delete(sb.length() - 2, sb.length());
					sb.append(" - ");
				}
				
				// Every row appended a trailing " - ", so the last three characters are always
				// that separator.
				if (sb.length() > 0)
					sb.delete(sb.length() - 3, sb.length());
				
				return sb.toString();
			} else {
				LogUtils.w("FieldTypeJson attribute should have children configured: " + attributeDefinition);
				return "null";
			}
		} else
			return "Empty";
	}
	
	@Override
	public boolean isCSVExportable(AttributeDefinition attributeDefinition) {
		return false;
	}
}
