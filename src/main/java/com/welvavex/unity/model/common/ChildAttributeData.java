/*
 * Holds one child record as an ordered map of attribute names to values, which Jackson reads and
 * writes as the object's own top-level properties. A separate index, excluded from JSON, records
 * the record's position. Equality and hashing use only that index, so two records with different
 * values but the same index are equal and collapse into one in a set.
 */
package com.welvavex.unity.model.common;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class ChildAttributeData implements Serializable {

	private static final long serialVersionUID = -634505342927105650L;

	private LinkedHashMap<String, Object> values;

	/**
	 * -1 means no position has been assigned yet; ChildAttributeDataList.addOrReplace treats -1 as
	 * a new record.
	 */
	@JsonIgnore
	private int index = -1;

	public ChildAttributeData() {
		values = new LinkedHashMap<>();
	}

	/**
	 * Copies the entries into a new map, but the values themselves are shared and the index is not
	 * copied, so the copy starts at -1.
	 */
	public ChildAttributeData(ChildAttributeData attr) {
		this();
		values.putAll(attr.getValues());
	}

	@JsonAnyGetter
	public Map<String, Object> getValues() {
		return values;
	}

	@JsonAnySetter
	public void set(String name, Object value) {
		values.put(name, value);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ChildAttributeData)) return false;

		ChildAttributeData that = (ChildAttributeData) o;

		// Equality is determined by the index alone.
		return index == that.index;
	}

	@Override
	public int hashCode() {
		return index;
	}

	/**
	 * Convert a regular array of ChildAttributeData to a Set, assigning each element its position as index.
	 */
	public static LinkedHashSet<ChildAttributeData> setify(ChildAttributeData[] children) {
		if (children != null) {
			int i = 0;
			LinkedHashSet<ChildAttributeData> result = new LinkedHashSet<>();
			for (ChildAttributeData child : children) {
				child.setIndex(i);
				i++;
				result.add(child);
			}
			return result;
		} else {
			return null;
		}
	}

	public static String toJson(LinkedHashSet<ChildAttributeData> value) throws IOException {
		return JsonUtils.getSharedObjectMapper().writeValueAsString(value);
	}
}
