// Stand-in for the map SDK's RangeDomain.
package com.esri.arcgisruntime.data;

import com.fasterxml.jackson.databind.JsonNode;

public final class RangeDomain extends Domain {
    private final Object minValue;
    private final Object maxValue;

    RangeDomain(JsonNode json, Field.Type type) {
        super(json.path("name").asText(null));
        JsonNode range = json.path("range");
        minValue = Field.value(range.get(0), type);
        maxValue = Field.value(range.get(1), type);
    }

    public Object getMinValue() {
        return minValue;
    }

    public Object getMaxValue() {
        return maxValue;
    }
}
