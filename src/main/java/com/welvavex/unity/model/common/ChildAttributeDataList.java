/*
 * Keeps ChildAttributeData records in a map keyed by their index, handing out new indexes from a
 * running counter. Because indexes come from that counter, removals leave gaps instead of
 * renumbering. loadItems and addOrReplace both draw from nextId. The serializer writes the records
 * as a JSON array in map order, and the JsonCreator constructor rebuilds the list through
 * loadItems.
 */
package com.welvavex.unity.model.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonSerialize(using=ChildAttributeDataList.ChildAttributeDataListSerializer.class)
public class ChildAttributeDataList implements Serializable, Iterable<ChildAttributeData>
{
	private static final long serialVersionUID = -5928360951990669606L;
	private final Map<Integer, ChildAttributeData> values;
	private int nextId = 0;

	public ChildAttributeDataList()
	{
		this(null);
	}

	@JsonCreator
	public ChildAttributeDataList(List<ChildAttributeData> items)
	{
		values = new LinkedHashMap<>();
		loadItems(items);
	}

	/**
	 * Overwrites each item's existing index; for example, with nextId at 2, loading three items
	 * gives them 2, 3 and 4 and leaves nextId at 5. Returns this so calls can be chained.
	 */
	public ChildAttributeDataList loadItems(Iterable<ChildAttributeData> items) {
		if (items != null)
		{
			int i = nextId;
			for (ChildAttributeData item : items) {
				item.setIndex(i);
				values.put(i, item);
				i++;
			}
			nextId = i;
		}
		return this;
	}

	public void addOrReplace(ChildAttributeData v) {

		// An item that already has an index replaces the entry at that key and keeps that entry's
		// position. An item with index -1 takes nextId and is appended. An explicit index at or
		// above nextId does not advance the counter, so a later new item can take the same key and
		// replace it.
		if (v.getIndex() != -1) {
			values.put(v.getIndex(), v);
		} else {
			v.setIndex(nextId++);
			values.put(v.getIndex(), v);
		}
	}

	/**
	 * The argument is an index key, not a position: removing 1 from keys 0, 1 and 2 leaves size 2,
	 * and get(1) then returns null.
	 */
	public void remove(int item)
	{
		values.remove(item);
	}

	public ChildAttributeData get(int index)
	{
		return values.get(index);
	}

	public int size()
	{
		return values.size();
	}

	public boolean isEmpty()
	{
		return values.isEmpty();
	}

	@Override
	public Iterator<ChildAttributeData> iterator()
	{
		return values.values().iterator();
	}

	public static class ChildAttributeDataListSerializer extends JsonSerializer<ChildAttributeDataList> {

		@Override
		public void serialize(ChildAttributeDataList childAttributeDataList, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
			// A null list is written as JSON null rather than as an empty array.
			if (childAttributeDataList != null && childAttributeDataList.values != null) {
				jsonGenerator.writeStartArray();
				for (ChildAttributeData a : childAttributeDataList.values.values()) {
					jsonGenerator.writeObject(a);
				}
				jsonGenerator.writeEndArray();
			} else {
				jsonGenerator.writeNull();
			}
		}
	}
}
