package com.welvavex.unity.json.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.SimpleJsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a work order stage. A stage is associated with one work order status and a list of actions.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"valid", "jsonDataType"})
public class StatusStageJson extends SimpleJsonObject {

	private static final long serialVersionUID = -1L;

	private long workOrderStatusId = -1;
	private List<ActionJson> actions = new ArrayList<>();

	@Override
	public IJsonObject.JsonDataType getJsonDataType() {
		return IJsonObject.JsonDataType.STATUS_STAGE;
	}

	/**
	 * Validates the status stage and associated actions.
	 *
	 * @throws DataValidationException if mandatory fields are null
	 */
	@Override
	public void validate() throws DataValidationException {

		// Actions are validated first. The first failing action throws at once, so the stage's own
		// missing fields are not reported in that case.
		for (ActionJson action : actions) {
			action.validate();
		}

		final List<String> missingFields = new ArrayList<>();
		try {
			super.validate();
		} catch (DataValidationException e) {
			missingFields.addAll(e.getMissingFields());
		}

		if (workOrderStatusId == -1) {
			// Reported as "statusId", not as the field or setter name.
			missingFields.add("statusId");
		}

		if (!missingFields.isEmpty()) {
			throw new DataValidationException(this, missingFields);
		}
	}

	/**
	 * Returns the work order status ID for this stage.
	 *
	 * @return The work order status ID for this stage
	 */
	public long getWorkOrderStatusId() {
		return workOrderStatusId;
	}

	/**
	 * Sets the work order status for this stage.
	 *
	 * @param status The work order status for this stage
	 */
	public void setStatus(SimpleJsonObject status) {
		// A null status maps to -1, which validate then reports as a missing statusId.
		this.workOrderStatusId = status == null ? -1L : status.getId();
	}

	/**
	 * Returns the actions associated with this stage. If no actions have been set, this method will return an empty list.
	 *
	 * @return Actions for this stage
	 */
	public List<ActionJson> getActions() {
		// Returns the live list, so changes made by callers change this stage.
		return actions;
	}

	/**
	 * Sets the actions associated with this stage.
	 *
	 * @param actions Actions for this stage
	 */
	public void setActions(ActionJson[] actions) {
		// Always replaces the list. A null array leaves it empty, and null entries are dropped
		// with a warning, so the list never holds null.
		this.actions = new ArrayList<>();
		if (actions != null) {
			for (ActionJson action : actions) {
				if (action == null) {
					LogUtils.w("Ignoring null action in StatusStageJson");
				} else {
					this.actions.add(action);
				}
			}
		}
	}
}
