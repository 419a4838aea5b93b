// Stand-in for the map SDK's Layer: a loadable layer of a map with name, visibility, opacity, scale range and extent.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.internal.LoadableBase;
import com.fasterxml.jackson.databind.JsonNode;

public abstract class Layer extends LoadableBase {
    private volatile String name;
    private volatile String description;
    private volatile boolean visible = true;
    private volatile float opacity = 1f;
    private volatile double minScale;
    private volatile double maxScale;
    volatile Envelope fullExtent;

    Layer() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public double getMinScale() {
        return minScale;
    }

    public void setMinScale(double minScale) {
        this.minScale = minScale;
    }

    public double getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    public Envelope getFullExtent() {
        return fullExtent;
    }

    /** Name, scale range and extent from a service's JSON, where not set already. */
    void describe(JsonNode service) {
        if (name == null) {
            String title = service.path("documentInfo").path("Title").asText("");
            name = !title.isEmpty() ? title : service.path("mapName").asText(service.path("name").asText(null));
        }
        if (minScale == 0) {
            minScale = service.path("minScale").asDouble(0);
        }
        if (maxScale == 0) {
            maxScale = service.path("maxScale").asDouble(0);
        }
        JsonNode extent = service.has("fullExtent") ? service.get("fullExtent") : service.get("initialExtent");
        if (extent != null && extent.isObject()) {
            Geometry g = Geometry.fromJson(extent.toString());
            fullExtent = g instanceof Envelope ? (Envelope) g : g == null ? null : g.getExtent();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
