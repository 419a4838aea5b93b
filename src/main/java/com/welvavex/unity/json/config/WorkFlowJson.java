/*
 * Holds a workflow as an initial status id and a list of status stages. Jackson passes
 * setInitialStatus an object, and only its id is kept. It passes setStatusStage the raw node of
 * stages, which is parsed entry by entry with bad entries skipped. getActionsMap turns the stages
 * into a map from work order status id to de-duplicated actions, and validate checks each stage
 * before the parent's fields.
 */
package com.welvavex.unity.json.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.SimpleJsonObject;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(value = {"valid", "jsonDataType"}, ignoreUnknown = true)
public class WorkFlowJson extends SimpleJsonObject {
	
	private static final long serialVersionUID = -1L;

	// -1 means no initial status; setInitialStatus(null) restores it.
	private long initialStatusId = -1;
	private List<StatusStageJson> statusStages = new ArrayList<StatusStageJson>();
	
	@Override
	public IJsonObject.JsonDataType getJsonDataType() {
		return IJsonObject.JsonDataType.WORKFLOW;
	}

	@Override
	public void validate() throws DataValidationException {
		// Stage errors are not caught, so the first invalid stage throws its own exception and the
		// parent's fields are never checked.
		for (StatusStageJson status: statusStages) {
			status.validate();
		}
		List<String> missingFields = new ArrayList<String>();
		try {
			super.validate();
		} catch (DataValidationException e) {
			missingFields.addAll(e.getMissingFields());
		}
		if (!missingFields.isEmpty()) {
			throw new DataValidationException(this, missingFields);
		}
	}

	public long getInitialStatusId() {
		return initialStatusId;
	}
	
	public void setInitialStatus(SimpleJsonObject initialStatus) {
		this.initialStatusId = (initialStatus == null) ? -1 : initialStatus.getId();
	}
	
	/**
	 * 
	 * @return mapping between a work order status ID and the list of Actions associated with its StatusStage 
	 */
	public Map<Long, List<ActionJson>> getActionsMap() {
		Map<Long, List<ActionJson>> actionsMap = new HashMap<Long, List<ActionJson>>();
		for (StatusStageJson statusStageJson : statusStages) {
			long workOrderStatusId = statusStageJson.getWorkOrderStatusId();
			// Stages without a status id are logged and left out of the map.
			if (workOrderStatusId == -1) {
				LogUtils.e("Ignoring StatusStageJson " + statusStageJson + " with no ID");
			} else if (actionsMap.get(workOrderStatusId) != null) {
				LogUtils.w("Ignoring duplicate StatusStageJson " + statusStageJson + " for work order status ID " + workOrderStatusId);
			} else {
				List<ActionJson> actionList = new ArrayList<ActionJson>();
				List<ActionJson> actionsForStage = statusStageJson.getActions();
				for (ActionJson action : actionsForStage) {
					// Null actions are dropped and duplicates by equals are kept once in
					// first-seen order, e.g. A, null, B, A gives A, B.
					if (action != null) {
						if (!actionList.contains(action)) {
							actionList.add(action);
						}
					}
				}
				actionsMap.put(workOrderStatusId,  actionList);
			}
		}
		return actionsMap;
	}
	
	// The node's field names are the numeric status stage IDs
	public void setStatusStage(JsonNode statusStagesJsonNode) {
		// Cleared before the null check, so a null or JSON null node leaves the workflow with no
		// stages.
		statusStages = new ArrayList<StatusStageJson>();
		if (statusStagesJsonNode == null || statusStagesJsonNode.isNull()) {
			return;
		}
		Iterator<String> it = statusStagesJsonNode.fieldNames();
		while (it.hasNext()) {
			String statusStageIdStr = it.next();
			if (TextUtils.isEmpty(statusStageIdStr)) {
				continue;
			}
			long statusStageId;
			try {
				// The key is parsed only to reject non-numeric keys and to label log messages;
				// e.g. "12" is kept and "abc" is skipped.
				statusStageId = Long.parseLong(statusStageIdStr);
			} catch (NumberFormatException e) {
				LogUtils.e("Ignoring non-numeric StatusStageJson ID '" + statusStageIdStr + "'");
				continue;
			}
			JsonNode statusStageNode = statusStagesJsonNode.get(statusStageIdStr);
			if (statusStageNode == null || statusStageNode.isNull()) {
				continue;
			}
			StatusStageJson statusStageJson = null;
			try {
				statusStageJson = JsonUtils.parseSingleObject(statusStageNode, StatusStageJson.class);
			} catch (IOException e) {
				LogUtils.e("Cannot parse StatusStageJson for ID " + statusStageId + ": " + e.getMessage(), e);
				// A stage that fails to parse is logged and skipped so the remaining stages still
				// load.
				continue;
			}
			if (statusStageJson == null) {
				LogUtils.e("Cannot parse StatusStageJson for ID " + statusStageId);
				continue;
			}
			
			statusStages.add(statusStageJson);
		}
	}
	
}
