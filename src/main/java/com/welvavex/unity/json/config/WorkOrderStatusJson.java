/*
 * Holds a work order status and the ids of its groups. Jackson hands setGroups the group objects,
 * and only their ids are kept. validate adds "group" after the parent's missing fields when any id
 * is -1.
 */
package com.welvavex.unity.json.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.SimpleJsonObject;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(value = {"valid", "jsonDataType"}, ignoreUnknown = true)
public class WorkOrderStatusJson extends SimpleJsonObject {
	
	private static final long serialVersionUID = -1L;

	private List<Long> groupIds = new ArrayList<Long>();
	
	public WorkOrderStatusJson() {
		super();
	}

	public WorkOrderStatusJson(long id) {
		super(id, null);
	}

	@Override
	public IJsonObject.JsonDataType getJsonDataType() {
		return IJsonObject.JsonDataType.WORK_ORDER_STATUS;
	}

	@Override
	public void validate() throws DataValidationException {
		List<String> missingFields = new ArrayList<String>();
		try {
			super.validate();
		} catch (DataValidationException e) {
			missingFields.addAll(e.getMissingFields());
		}
		for (long groupId : groupIds) {
			// The break keeps "group" to one entry, e.g. ids 3, -1, -1 add it once.
			if (groupId == -1) {
				missingFields.add("group");
				break;
			}
		}
		if (!missingFields.isEmpty()) {
			throw new DataValidationException(this, missingFields);
		}
	}

	public List<Long> getGroupIds() {
		return groupIds;
	}
	
	public void setGroups(SimpleJsonObject[] groups) {
		// Replaced on each call: a null array gives an empty list, and null entries are logged and
		// skipped. A group with id -1 is kept, so validate later reports it.
		groupIds = new ArrayList<Long>();
		if (groups != null) {
			for (SimpleJsonObject group : groups) {
				if (group == null) {
					LogUtils.w("Ignoring null group in WorkOrderStatus JSON");
				} else {
					groupIds.add(group.getId());
				}
			}
		}
	}
	
	
}
