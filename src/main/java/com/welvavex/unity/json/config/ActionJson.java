/*
 * Holds one configured action as a JSON-bound object: its target status id, group id lists, form
 * definition ids, script chains, roles, type and sort order. Jackson fills it through setters, and
 * setToStatus, setGroups and setRequiredChildStatusGroups receive nested objects but keep only
 * their ids, so the matching getters return ids rather than objects. validate gathers the
 * superclass's missing fields and this class's own checks into one DataValidationException instead
 * of stopping at the first problem.
 */
package com.welvavex.unity.json.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.SimpleJsonObject;
import com.welvavex.unity.model.config.ScriptChain;
import com.welvavex.unity.model.userrole.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The listed properties are neither written nor read; "jsonDataType" is the fixed value from
 * getJsonDataType, and unknown input properties are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value={"valid", "jsonDataType"})
public class ActionJson extends SimpleJsonObject {
    private static final long serialVersionUID = -1L;

	// -1 means no target status; setToStatus stores -1 when given a null status.
	private long toStatusId = -1;
	// Starts empty so validate can loop without a null check; setGroups replaces the list rather
	// than adding to it.
	private List<Long> groupIds = new ArrayList<>();
	private List<Long> requiredChildWorkOrderStatusGroupIds = new ArrayList<>();
	private List<Long> formDefinitions = new ArrayList<>();

    public List<Long> getFormDefinitions() {
        return formDefinitions;
    }

    public void setFormDefinitions(List<Long> formDefinitions) {
        this.formDefinitions = formDefinitions;
    }

    public List<FormDefinitionJson> getInactiveFormDefinitions() {
        return inactiveFormDefinitions;
    }

    public void setInactiveFormDefinitions(List<FormDefinitionJson> inactiveFormDefinitions) {
        this.inactiveFormDefinitions = inactiveFormDefinitions;
    }

    private List<FormDefinitionJson> inactiveFormDefinitions = new ArrayList<>();
	private boolean singleFormOnly;
	private Map<Long, ScriptChain> scriptChains;
	private Set<Long> assignmentGroups;
	// Bound to the JSON property "type", not "actionType".
	@JsonProperty("type")
	private String actionType;
	@JsonProperty("roles")
	private List<Role> actionRoles;
	private int sortOrder;

	@Override
	public IJsonObject.JsonDataType getJsonDataType() {
		return IJsonObject.JsonDataType.ACTION;
	}

	@Override
	public void validate() throws DataValidationException {
		List<String> missingFields = new ArrayList<String>();

		// Superclass failures are caught so their missing fields merge with the checks below and a
		// single exception reports them all.
		try {
			super.validate();
		} catch (DataValidationException e){
			missingFields.addAll(e.getMissingFields());
		}

		if(TextUtils.isEmpty(getDescription())) {
			missingFields.add("description");
		}

		// A -1 id marks a group without an id; the loop breaks at the first one, so "group" is
		// reported once however many such groups there are.
		for (long groupId : groupIds) {
			if (groupId == -1) {
				missingFields.add("group");
				break;
			}
		}

		if(!missingFields.isEmpty()){
			throw new DataValidationException(this, missingFields);
		}
	}
	public long getToStatusId() {
		return toStatusId;
	}

	// Named so that the JSON property "toStatus" lands here; only the nested object's id is kept.
	public void setToStatus(SimpleJsonObject toStatus) {
		this.toStatusId = toStatus == null ? -1 : toStatus.getId();
	}

	public List<Long> getGroupIds() {
		return groupIds;
	}

	// Builds a fresh list on each call, so earlier ids are dropped; a null array gives an empty
	// list and null entries are logged and skipped, e.g. [group 5, null, group 7] becomes [5, 7].
	public void setGroups(SimpleJsonObject[] groups) {
		groupIds = new ArrayList<Long>();
		if (groups != null) {
			for (SimpleJsonObject group : groups) {
				if (group == null) {
					LogUtils.w("Ignoring null group in ActionJson");
				} else {
					groupIds.add(group.getId());
				}
			}
		}
	}

	public List<Long> getRequiredChildWorkOrderStatusGroupIds() {
		return requiredChildWorkOrderStatusGroupIds;
	}

	// Same rules as setGroups: a fresh list on each call, a null array gives an empty list, and
	// null entries are logged and skipped.
	public void setRequiredChildStatusGroups(SimpleJsonObject[] groups) {
		requiredChildWorkOrderStatusGroupIds = new ArrayList<Long>();
		if (groups != null) {
			for (SimpleJsonObject group : groups) {
				if (group == null) {
					LogUtils.w("Ignoring null group in ActionJson");
				} else {
					requiredChildWorkOrderStatusGroupIds.add(group.getId());
				}
			}
		}
	}

	public boolean isSingleFormOnly() {
		return singleFormOnly;
	}

	public void setSingleFormOnly(boolean singleFormOnly) {
		this.singleFormOnly = singleFormOnly;
	}

	public Map<Long, ScriptChain> getScriptChains() { return scriptChains; }

	public void setScriptChains(Map<Long, ScriptChain> scriptChains) { this.scriptChains = scriptChains; }

	public Set<Long> getAssignmentGroups() {
		return assignmentGroups;
	}

	public void setAssignmentGroups(Set<Long> assignmentGroups) {
		this.assignmentGroups = assignmentGroups;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public List<Role> getActionRoles() {
		return actionRoles;
	}

	public void setActionRoles(List<Role> actionRoles) {
		this.actionRoles = actionRoles;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
}
