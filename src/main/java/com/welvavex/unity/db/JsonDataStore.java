package com.welvavex.unity.db;

import com.welvavex.common.json.IJsonObject;

import java.util.List;

/**
 * A place to store data returned from a json feed.
 */
public interface JsonDataStore<T extends IJsonObject> {

	/**
	 * Store the values.
	 * @param newValues new list of values
	 * @return String result, may be null
	 */
	String storeValues(List<T> newValues);

}
