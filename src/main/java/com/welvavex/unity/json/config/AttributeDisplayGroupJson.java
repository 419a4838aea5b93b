/*
 * A named display group holding a sort order and a list of attribute definition ids, ordered by
 * sortOrder through compareTo. validate adds no checks of its own and rethrows only the
 * superclass's missing fields. The attribute ids setter drops null entries.
 */
package com.welvavex.unity.json.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.SimpleJsonObject;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true, value={"valid", "jsonDataType"})
public class AttributeDisplayGroupJson extends SimpleJsonObject implements Comparable<AttributeDisplayGroupJson> {
    private static final long serialVersionUID = -1L;

	private int sortOrder = 0;
    private List<Long> attributeDefinitionIds = new ArrayList<>();

	@Override
	public IJsonObject.JsonDataType getJsonDataType() {
		return IJsonObject.JsonDataType.ATTRIBUTE_DISPLAY_GROUP;
	}

	@Override
	public void validate() throws DataValidationException {
		List<String> missingFields = new ArrayList<String>();

		try {
			super.validate();
		} catch (DataValidationException e){
			missingFields.addAll(e.getMissingFields());
		}

		if(!missingFields.isEmpty()){
			throw new DataValidationException(this, missingFields);
		}
	}

	// A null argument sorts before this object, and equal objects give 0; otherwise the sortOrder
	// difference decides, e.g. 2 against 5 gives -3. Two unequal groups with the same sortOrder
	// also compare as 0.
	@Override
	public int compareTo(AttributeDisplayGroupJson o) {
		if (o == null) {
			return 1;
		}
		if (equals(o)) {
			return 0;
		}
		return this.sortOrder - o.sortOrder;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public List<Long> getAttributeDefinitionIds() {
		return attributeDefinitionIds;
	}

	// Named so the JSON property "attributeDefinitions" lands here; it builds a fresh list on each
	// call, a null array gives an empty list, and null ids are logged and skipped.
	public void setAttributeDefinitions(Long[] attributeDefinitions) {
		this.attributeDefinitionIds = new ArrayList<Long>();
		if (attributeDefinitions != null) {
			for (Long attributeDefinitionId : attributeDefinitions) {
				if (attributeDefinitionId == null){
					LogUtils.w("Ignoring null attributeDefinitionId in AttributeDisplayGroupJson");
				} else {
					this.attributeDefinitionIds.add(attributeDefinitionId);
				}
			}
		}
	}
}
