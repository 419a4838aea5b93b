/*
 * Checked exception naming a JSON object and the required fields it lacks. The constructors build
 * the message once through getMessage and keep the object name and the missing-field list as
 * given.
 */
package com.welvavex.common.util;

import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.sqlite.database.TextUtils;

import java.util.List;

public class DataValidationException extends Exception {
	private static final long serialVersionUID = -1L;
	private final String objectName;
	private final List<String> missingFields;

	public DataValidationException(IJsonObject jsonObject, List<String> missingFields) {
		// A null object is reported with type UNKNOWN and an empty name.
		this(jsonObject == null ? IJsonObject.JsonDataType.UNKNOWN : jsonObject.getJsonDataType(),
			jsonObject == null ? "" : jsonObject.toString(),
			missingFields);
	}

	public DataValidationException(IJsonObject.JsonDataType jsonDataType, String objectName, List<String> missingFields) {
		super(getMessage(jsonDataType, objectName, missingFields));
		this.objectName = objectName;
		this.missingFields = missingFields;
	}

	private static String getMessage(IJsonObject.JsonDataType jsonDataType, String objectName, List<String> missingFields) {
		String objectDescription = jsonDataType + (TextUtils.isEmpty(objectName) ? "" : " " + objectName);
		String message;
		// One field gives "... is missing required field 'id'". Otherwise the names are quoted and
		// joined with commas, so ['id', 'name'] gives "... is missing required fields: 'id',
		// 'name'", and an empty list ends the message after the colon.
		if (missingFields.size() == 1) {
			String missingField = missingFields.get(0);
			message = objectDescription + " is missing required field '" + missingField + "'";
		} else {
			StringBuilder displayNames = new StringBuilder();
			for (String displayName : missingFields) {
				if (displayNames.length() > 0) {
					displayNames.append(", ");
				}
				displayNames.append("'").append(displayName).append("'");
			}
			message = objectDescription + " is missing required fields: " + displayNames.toString();
		}
		return message;
	}

	public String getObjectName() {
		return objectName;
	}

	public List<String> getMissingFields() {
		return missingFields;
	}
}
