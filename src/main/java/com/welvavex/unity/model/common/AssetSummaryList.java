/*
 * Stores AssetSummary items in insertion order in a map keyed by display name, so items that share
 * a display name collapse into one entry. Positional get and remove count their way through the
 * map in that order. A custom serializer writes the items as a plain JSON array, and the
 * JsonCreator constructor reads such an array back.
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

/**
 * A list of AssetSummary items, keyed by display name and serialized as a JSON array.
 */
@JsonSerialize(using=AssetSummaryList.AssetSummaryListSerializer.class)
public class AssetSummaryList implements Serializable, Iterable<AssetSummary>
{
	private static final long serialVersionUID = -5928360951990669606L;
	private final Map<String, AssetSummary> values;
	private int nextId = 0;

	public AssetSummaryList()
	{
		this(null);
	}

	@JsonCreator
	public AssetSummaryList(List<AssetSummary> items)
	{
		values = new LinkedHashMap<>();
		if (items != null)
		{
			for (int i = 0; i < items.size() ; i++) {
				AssetSummary item = items.get(i);
				// A repeated display name replaces the earlier value but keeps its position; for
				// example, items A, B and then another A give size 2 in the order A, B, holding
				// the second A.
				values.put(item.getDisplayName(), items.get(i));
			}
			nextId = values.size();
		}
	}

	/**
	 * Walks to the given position and removes that entry. A negative or too-large position removes
	 * nothing.
	 */
	public void remove(int item)
	{
		Iterator<AssetSummary> it = values.values().iterator();
		for (int i = 0; it.hasNext(); i++) {
			it.next();
			if (i == item) {
				it.remove();
				break;
			}
		}
	}

	/**
	 * Counts through the entries in order and returns null when the index is negative or past the
	 * end.
	 */
	public AssetSummary get(int index)
	{
		int i = 0;
		for (AssetSummary a : values.values()) {
			if (i++ == index) {
				return a;
			}
		}
		return null;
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
	public Iterator<AssetSummary> iterator()
	{
		return values.values().iterator();
	}

	public static class AssetSummaryListSerializer extends JsonSerializer<AssetSummaryList> {

		@Override
		public void serialize(AssetSummaryList assetSummaryList, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
			// A null list is written as JSON null rather than as an empty array.
			if (assetSummaryList != null && assetSummaryList.values != null) {
				jsonGenerator.writeStartArray();
				for (AssetSummary a : assetSummaryList.values.values()) {
					jsonGenerator.writeObject(a);
				}
				jsonGenerator.writeEndArray();
			} else {
				jsonGenerator.writeNull();
			}
		}
	}
}
