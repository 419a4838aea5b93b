package com.welvavex.unity.db;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class to track the summary of sync status for counts of priorities.
 * Counts are maintained by priority id.
 * priorityId -> count 
 *
 */
public class SyncSummaryItem implements Serializable {
	private static final long serialVersionUID = 1386990404213804432L;
	@JsonProperty
	final HashMap<Long, Integer> values = new HashMap<Long, Integer>();

	
	/**
	 * Counts accumulate per priority: adding 3 and then 2 for priority 7 stores 5. A negative
	 * count lowers the total.
	 */
	public void add(final long priorityId, final int count) {
		Integer oldCount = values.get(priorityId);
		if (oldCount == null) {
			oldCount = count;
		} else {
			oldCount += count;
		}
		values.put(priorityId, oldCount);
	}
	
	public Set<Map.Entry<Long, Integer>> entrySet() {
		return values.entrySet();
	}
	
	public Map<Long, Integer> getValues() {
		return values;
	}

}
