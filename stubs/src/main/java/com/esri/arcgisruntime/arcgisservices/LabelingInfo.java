// Stand-in for the map SDK's LabelingInfo: one labelingInfo entry of a layer's drawing info.
package com.esri.arcgisruntime.arcgisservices;

import com.fasterxml.jackson.databind.JsonNode;

public final class LabelingInfo {
    private final JsonNode json;

    LabelingInfo(JsonNode json) {
        this.json = json;
    }

    public String getLabelExpression() {
        return json.path("labelExpression").asText(null);
    }

    public String getLabelPlacement() {
        return json.path("labelPlacement").asText(null);
    }

    public double getMinScale() {
        return json.path("minScale").asDouble(0);
    }

    public double getMaxScale() {
        return json.path("maxScale").asDouble(0);
    }

    public String getWhere() {
        return json.path("where").asText(null);
    }

    public boolean isUseCodedValues() {
        return json.path("useCodedValues").asBoolean(false);
    }

    public String toJson() {
        return json.toString();
    }
}
