// Stand-in for the map SDK's DrawingInfo: a layer's renderer, transparency and labelling, from its service JSON.
package com.esri.arcgisruntime.arcgisservices;

import com.esri.arcgisruntime.symbology.Renderer;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DrawingInfo {
    private final JsonNode json;
    private final List<LabelingInfo> labelingInfo = new ArrayList<>();

    DrawingInfo(JsonNode json) {
        this.json = json;
        for (JsonNode node : json.path("labelingInfo")) {
            labelingInfo.add(new LabelingInfo(node));
        }
    }

    /** Labels show when the drawing info says so, or by default when it has labelling info. */
    public boolean isShowLabels() {
        return json.path("showLabels").asBoolean(!labelingInfo.isEmpty());
    }

    public int getTransparency() {
        return json.path("transparency").asInt(0);
    }

    public Renderer getRenderer() {
        JsonNode renderer = json.get("renderer");
        return renderer == null || !renderer.isObject() ? null : Renderer.fromJson(renderer.toString());
    }

    public List<LabelingInfo> getLabelingInfo() {
        return Collections.unmodifiableList(labelingInfo);
    }
}
