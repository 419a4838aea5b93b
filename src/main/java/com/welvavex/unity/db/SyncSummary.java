package com.welvavex.unity.db;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.db.config.ModuleWorkOrderTypeData;
import com.welvavex.unity.db.config.sql.ModuleWorkOrderTypeTable;
import com.welvavex.unity.model.common.Module;
import com.welvavex.unity.model.common.ModuleWebMapConfig;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class to track the summary of sync status. Sync status is maintained
 * as a map by WorkOrderTypeId. 
 * WorkOrderTypeId -> SyncSummaryItem
 * 
 *
 */
public class SyncSummary implements Serializable {
	private static final long serialVersionUID = 1681588072816670727L;
	@JsonProperty
	private LinkedHashMap<Long, SyncSummaryItem> workOrderTypePriorityCount = 
			new LinkedHashMap<Long, SyncSummaryItem>();

	/**
	 * Add a count for a type/priority combination to the summary. Note that this summary should not be added if it is
	 * part of a module that is disabled or has an invalid web map configuration. 
	 * @param workOrderTypeId
	 * @param priorityId
	 * @param count
	 * @return summary for easy chaining of add calls
	 */
	public SyncSummary add(long workOrderTypeId, long priorityId, int count) {
		// The field can be null after deserialization from JSON that sets it to null, so it is
		// recreated here.
		if (workOrderTypePriorityCount == null) {
			workOrderTypePriorityCount = new LinkedHashMap<Long, SyncSummaryItem>();
		}

		// Assumes the work order type maps to an existing module; a null lookup result makes the
		// following lines throw NullPointerException.
		ModuleWorkOrderTypeData moduleWorkOrderTypeData = 
				ModuleWorkOrderTypeTable.TABLE.queryByWorkorderTypeId(workOrderTypeId);
		
		long moduleId = moduleWorkOrderTypeData.getModuleId();
		Module module = Module.findById(false, moduleId);
		ModuleWebMapConfig moduleWebMapConfig = ModuleWebMapConfig.get(module.getId());
		
		if (!module.isEnabled()) {
			LogUtils.i("Summary item not added for WorkOrderType " + workOrderTypeId + " and Module "
					+ moduleId + " . Since the Module is disabled");
		} else if (moduleWebMapConfig != null && !Module.isWebGISModule(module.getId())) {
			LogUtils.i("Summary item not added for WorkOrderType " + workOrderTypeId + " and Module "
					+ moduleId + " . Since the App is blocked because of Invalid WebMapConfig");
		} else {
			addSummaryItem(workOrderTypeId, priorityId, count);
		}
		
		return this;
	}
	
	/**
	 * Creates the per-type item on first use. LinkedHashMap keeps work order types in the order
	 * they were first added.
	 */
	private void addSummaryItem(long workOrderTypeId, long priorityId, int count) {
		SyncSummaryItem priorityCount = workOrderTypePriorityCount.get(workOrderTypeId);
		if (priorityCount == null) {
			priorityCount = new SyncSummaryItem();
			workOrderTypePriorityCount.put(workOrderTypeId, priorityCount);
		}
		priorityCount.add(priorityId, count);
	}

	/**
	 * Add data to this sync summary from another sync summary.
	 * Add this sync summary  to add counts to this sync summary
	 * @param summary
	 */
	public void addSyncSummary(SyncSummary summary) {
		// Merging goes through add, so incoming counts are filtered again by module state and cost
		// database lookups for each priority entry.
		for (Map.Entry<Long, SyncSummaryItem> entry : summary.getWorkOrderTypePriorityCount().entrySet()) {
			Long workOrderTypeId = entry.getKey();
			SyncSummaryItem syncSummaryItem = entry.getValue();
			addSyncSummaryItem(workOrderTypeId, syncSummaryItem);
		}
	}
	
	/**
	 * Add data for a SyncSummaryItem.
	 * @param workOrderTypeId
	 * @param syncSummaryItem
	 */
	private void addSyncSummaryItem(Long workOrderTypeId, SyncSummaryItem syncSummaryItem) {
		for (Map.Entry<Long, Integer> entry : syncSummaryItem.getValues().entrySet()) {
			Long priorityId = entry.getKey();
			Integer count = entry.getValue();
			add(workOrderTypeId, priorityId, count.intValue());
		}
	}
	
	public Set<Map.Entry<Long, SyncSummaryItem>> entrySet() {
		return workOrderTypePriorityCount.entrySet();
	}
	
	public LinkedHashMap<Long, SyncSummaryItem> getWorkOrderTypePriorityCount() {
		return workOrderTypePriorityCount;
	}
	
	public boolean isEmpty() {
		return workOrderTypePriorityCount.isEmpty();
	}
	
	/**
	 * Returns null for null input or unparseable JSON, so callers must handle null.
	 */
	public static SyncSummary fromJson(String json) {
		SyncSummary syncSummary = null;
		if (json != null) {
			try {
				syncSummary = JsonUtils.getSharedObjectMapper().readValue(json, SyncSummary.class);
			} catch (IOException e) {
				LogUtils.e("Failed to de-serialized type priority summary: " + json);
			}
		}
		return syncSummary;
	}

}
