/*
 * Jackson serializer that writes a model as just its numeric id, so a reference becomes for
 * example 42, or JSON null when the id is missing.
 */
package com.welvavex.util.android;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.welvavex.common.model.common.AbstractIdentityModel;

import java.io.IOException;

public class AbstractIdentityModelIdSerializer extends
		JsonSerializer<AbstractIdentityModel> {

	@Override
	public void serialize(AbstractIdentityModel value, JsonGenerator jgen,
			SerializerProvider provider) throws IOException {
		if (value.getId() == null) {
			jgen.writeNull();
		} else {
			jgen.writeNumber(value.getId());
		}
	}
}
