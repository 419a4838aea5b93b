// Stand-in for the map SDK's Domain: the allowed values of a field.
package com.esri.arcgisruntime.data;

import com.fasterxml.jackson.databind.JsonNode;

public abstract class Domain {
    private final String name;

    Domain(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    static Domain fromJson(JsonNode json, Field.Type type) {
        if (json == null || !json.isObject()) {
            return null;
        }
        String kind = json.path("type").asText("");
        if ("codedValue".equals(kind)) {
            return new CodedValueDomain(json, type);
        }
        if ("range".equals(kind)) {
            return new RangeDomain(json, type);
        }
        // Any domain type other than codedValue or range gives null here, though the SDK also has
        // InheritedDomain.
        return null;
    }
}
