/*
 * Writes a SimpleJsonObject as a bare JSON number from its getId(), so a field using this
 * serializer holds only the ID instead of the object's properties.
 */
package com.welvavex.util.android;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.welvavex.unity.json.SimpleJsonObject;

import java.io.IOException;

/**
 * Serializer that serializes {@link SimpleJsonObject}s by their ID.
 *
 */
public class SimpleJsonObjectIdSerializer extends JsonSerializer<SimpleJsonObject> {

	@Override
	public void serialize(SimpleJsonObject value, JsonGenerator jgen,
			SerializerProvider provider) throws IOException {
		// Writes a number token, not a string or object.
		jgen.writeNumber(value.getId());
	}
}
