/*
 * Holds only the list passed to the latest storeValues call, replacing the earlier contents each
 * time; getValue returns its first element, or null when the list is empty.
 */
package com.welvavex.unity.db;

import com.welvavex.common.json.IJsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Json data store that just keeps the last values set.
 */
public class SimpleJsonDataStore<T extends IJsonObject> implements JsonDataStore<T> {

	private final List<T> values = new ArrayList<T>();

	public void clearAll() {
		values.clear();
	}
	
	public List<T> getValues() {
		return values;
	}
	
	public IJsonObject getValue() {
		if (values.isEmpty()) {
			return null;
		}
		return values.get(0);
	}

	@Override
	public String storeValues(List<T> newValues) {
	    // Cleared first, so a null argument leaves the store empty.
	    values.clear();
		if (newValues != null) {
			values.addAll(newValues);
		}
		return null;
	}
	
	
}
