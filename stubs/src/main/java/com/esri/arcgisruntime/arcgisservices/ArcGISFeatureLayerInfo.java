// Stand-in for the map SDK's ArcGISFeatureLayerInfo: a feature layer's service description (its <layer>?f=json).
package com.esri.arcgisruntime.arcgisservices;

import com.esri.arcgisruntime.data.FeatureSubtype;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public final class ArcGISFeatureLayerInfo {
    private final JsonNode json;
    private final List<RelationshipInfo> relationshipInfos = new ArrayList<>();
    private final List<FeatureSubtype> featureSubtypes = new ArrayList<>();

    private ArcGISFeatureLayerInfo(JsonNode json) {
        this.json = json;
        for (JsonNode r : json.path("relationships")) {
            relationshipInfos.add(new RelationshipInfo(r));
        }
        for (JsonNode s : json.path("subtypes")) {
            featureSubtypes.add(new FeatureSubtype(code(s.get("code")), s.path("name").asText(null)));
        }
        // When the JSON has no subtypes, this stub turns its feature types into subtypes, whereas
        // the SDK keeps feature types (FeatureType) apart from subtypes (FeatureSubtype).
        if (featureSubtypes.isEmpty()) {
            for (JsonNode t : json.path("types")) {
                featureSubtypes.add(new FeatureSubtype(code(t.get("id")), t.path("name").asText(null)));
            }
        }
    }

    public static ArcGISFeatureLayerInfo fromJson(String json) {
        try {
            return new ArcGISFeatureLayerInfo(Http.JSON.readTree(json));
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Invalid layer JSON", e);
        }
    }

    private static Object code(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        return node.isIntegralNumber() ? (Object) node.asInt() : node.isNumber() ? (Object) node.asDouble() : node.asText();
    }

    public long getServiceLayerId() {
        return json.path("id").asLong();
    }

    public String getServiceLayerName() {
        return json.path("name").asText(null);
    }

    public String getDisplayFieldName() {
        return json.path("displayField").asText(null);
    }

    public double getMinScale() {
        return json.path("minScale").asDouble(0);
    }

    public double getMaxScale() {
        return json.path("maxScale").asDouble(0);
    }

    public Object getDefaultSubtypeCode() {
        return code(json.has("defaultSubtypeCode") ? json.get("defaultSubtypeCode") : json.get("defaultSubtype"));
    }

    public String getSubtypeField() {
        return json.has("subtypeField") ? json.path("subtypeField").asText(null) : json.path("typeIdField").asText(null);
    }

    public List<FeatureSubtype> getFeatureSubtypes() {
        return featureSubtypes;
    }

    public DrawingInfo getDrawingInfo() {
        JsonNode drawingInfo = json.get("drawingInfo");
        return drawingInfo == null || !drawingInfo.isObject() ? null : new DrawingInfo(drawingInfo);
    }

    public List<RelationshipInfo> getRelationshipInfos() {
        return relationshipInfos;
    }

    public Envelope getExtent() {
        JsonNode extent = json.get("extent");
        return extent == null || !extent.isObject() ? null : (Envelope) Geometry.fromJson(extent.toString());
    }

    public String toJson() {
        return json.toString();
    }
}
