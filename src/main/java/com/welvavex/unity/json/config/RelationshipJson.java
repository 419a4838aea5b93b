package com.welvavex.unity.json.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.SimpleJsonObject;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true, value = {"valid", "jsonDataType"})
public class RelationshipJson extends SimpleJsonObject {

	private static final long serialVersionUID = -1L;

	// -1 marks an unset id, and validate reports it as missing.
	private long parentAttributeDefinitionId = -1;
	private String parentValue = null;
	private long childAttributeDefinitionId = -1;
	private String childValue = null;
	private boolean defaultValue;

	@Override
	public IJsonObject.JsonDataType getJsonDataType() {
		return IJsonObject.JsonDataType.RELATIONSHIP;
	}

	/**
	 * @throws DataValidationException if mandatory fields are null
	 */
	@Override
	public void validate() throws DataValidationException {

		final List<String> missingFields = new ArrayList<String>();
		try {
			super.validate();
		} catch (DataValidationException e) {
			missingFields.addAll(e.getMissingFields());
		}

		// Only exactly -1 counts as missing; 0 and other negative ids pass.
		if (parentAttributeDefinitionId == -1) {
			missingFields.add("parentAttributeDefinition");
		}
		// parentValue is required, but childValue is never checked.
		if (TextUtils.isEmpty(parentValue)) {
			missingFields.add("parentValue");
		}
		if (childAttributeDefinitionId == -1) {
			missingFields.add("childAttributeDefinition");
		}

		if (!missingFields.isEmpty()) {
			throw new DataValidationException(this, missingFields);
		}
	}

	@Override
	public String toString() {
		// Combines both sides into a description such as "parent -> child" for logging.
		final String parentAttributeDescription = LogUtils.toStringWithValidId(parentAttributeDefinitionId, parentValue);
		final String childAttributeDescription = LogUtils.toStringWithValidId(childAttributeDefinitionId, childValue);
		final String description = parentAttributeDescription + " -> " + childAttributeDescription;
		return LogUtils.toStringWithValidId(getId(), description);
	}

	/**
	 * @return the parent attribute definition id
	 */
	public long getParentAttributeDefinitionId() {
		return parentAttributeDefinitionId;
	}

	/**
	 * @param parentAttributeDefinitionId the parent attribute definition id to set
	 */
	public void setParentAttributeDefinition(final long parentAttributeDefinitionId) {
		// The setter name makes the JSON input property "parentAttributeDefinition", while the
		// getter writes "parentAttributeDefinitionId". validate uses the input name when it
		// reports this field.
		this.parentAttributeDefinitionId = parentAttributeDefinitionId;
	}

	/**
	 * @return the parent value
	 */
	public String getParentValue() {
		return parentValue;
	}

	/**
	 * @param parentValue the parent value to set
	 */
	public void setParentValue(final String parentValue) {
		this.parentValue = parentValue;
	}

	/**
	 * @return the child attribute definition id
	 */
	public long getChildAttributeDefinitionId() {
		return childAttributeDefinitionId;
	}

	/**
	 * @param childAttributeDefinitionId the child attribute definition id to set
	 */
	public void setChildAttributeDefinition(final long childAttributeDefinitionId) {
		this.childAttributeDefinitionId = childAttributeDefinitionId;
	}

	/**
	 * @return the child value
	 */
	public String getChildValue() {
		return childValue;
	}

	/**
	 * @param childValue the child value to set
	 */
	public void setChildValue(final String childValue) {
		this.childValue = childValue;
	}

	/**
	 * @return whether the child value is the default value of its attribute definition
	 */
	public boolean isDefaultValue() {
		return defaultValue;
	}

	/**
	 * @param defaultValue whether the child value is the default value of its attribute definition
	 */
	public RelationshipJson setDefaultValue(final boolean defaultValue) {
		// Returns this so calls can be chained.
		this.defaultValue = defaultValue;
		return this;
	}
}
