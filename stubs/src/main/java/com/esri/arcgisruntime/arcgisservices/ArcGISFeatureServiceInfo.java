// Stand-in for the map SDK's ArcGISFeatureServiceInfo: a feature service's description (its ?f=json).
package com.esri.arcgisruntime.arcgisservices;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public final class ArcGISFeatureServiceInfo {
    private final JsonNode json;
    private final String url;

    private ArcGISFeatureServiceInfo(JsonNode json, String url) {
        this.json = json;
        this.url = url;
    }

    public static ArcGISFeatureServiceInfo fromJson(String json, String url) {
        try {
            return new ArcGISFeatureServiceInfo(Http.JSON.readTree(json), url);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Invalid feature service JSON", e);
        }
    }

    public boolean isSyncEnabled() {
        return json.path("syncEnabled").asBoolean(false);
    }

    public String getUrl() {
        return url;
    }

    public Envelope getFullExtent() {
        JsonNode extent = json.has("fullExtent") ? json.get("fullExtent") : json.get("initialExtent");
        return extent == null || !extent.isObject() ? null : (Envelope) Geometry.fromJson(extent.toString());
    }

    /** The ids of the service's layers and tables. */
    public List<Long> getLayerIds() {
        List<Long> ids = new ArrayList<>();
        for (JsonNode layer : json.path("layers")) {
            ids.add(layer.path("id").asLong());
        }
        for (JsonNode table : json.path("tables")) {
            ids.add(table.path("id").asLong());
        }
        return ids;
    }
}
