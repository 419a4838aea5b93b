/*
 * Jackson serializer that writes a collection of identity models as a JSON array of their ids, for
 * example [3,null,7], and writes JSON null for a null collection.
 */
package com.welvavex.util.android;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.welvavex.common.model.common.AbstractIdentityModel;

import java.io.IOException;
import java.util.Collection;

public class AbstractIdentityModelCollectionSerializer extends
		JsonSerializer<Collection<AbstractIdentityModel>> {

	@Override
	public void serialize(
			Collection<AbstractIdentityModel> abstractIdentityModels,
			JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
			throws IOException, JsonProcessingException {

		if (abstractIdentityModels != null) {
			jsonGenerator.writeStartArray();
			for (AbstractIdentityModel model : abstractIdentityModels) {
				// A null element and an element without an id both become null, so the array keeps
				// one entry per element and stays in the same order.
				if (model != null && model.getId() != null) {
					jsonGenerator.writeNumber(model.getId());
				} else {
					jsonGenerator.writeNull();
				}
			}
			jsonGenerator.writeEndArray();
		} else {
			jsonGenerator.writeNull();
		}
	}
}
