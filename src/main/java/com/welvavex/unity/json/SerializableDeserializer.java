/*
 * Reads a scalar JSON value into a Serializable: integers become Long, floats become Double,
 * strings become String and JSON null becomes null.
 */
package com.welvavex.unity.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.Serializable;

public class SerializableDeserializer extends JsonDeserializer<Serializable> {

    @Override
    public Serializable deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        JsonToken jsonToken = jsonParser.getCurrentToken();
        // Any other token, such as a boolean or the start of an array or object, leaves the switch
        // and ends in a JsonMappingException naming the token, so true fails while 7 returns 7L.
        switch (jsonToken) {
            case VALUE_NUMBER_INT:
                return jsonParser.getLongValue();
            case VALUE_STRING:
                return jsonParser.getText();
            case VALUE_NUMBER_FLOAT:
                return jsonParser.getDoubleValue();
            case VALUE_NULL:
                return null;
        }
        throw JsonMappingException.from(jsonParser, "Can not deserialize instance of Serializable out of " + jsonToken + " token");
    }

}
