// Stand-in for the map SDK's LabelDefinition: how a layer labels its features, kept as its JSON.
package com.esri.arcgisruntime.arcgisservices;

import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.JsonNode;

public final class LabelDefinition {
    private final JsonNode json;

    private LabelDefinition(JsonNode json) {
        this.json = json;
    }

    /** Null when the JSON is not an object. */
    public static LabelDefinition fromJson(String json) {
        try {
            JsonNode node = Http.JSON.readTree(json);
            return node != null && node.isObject() ? new LabelDefinition(node) : null;
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Invalid label definition JSON", e);
        }
    }

    public String toJson() {
        return json.toString();
    }
}
