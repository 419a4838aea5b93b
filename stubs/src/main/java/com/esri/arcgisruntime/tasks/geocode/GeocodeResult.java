// Stand-in for the map SDK's GeocodeResult: a found address or place.
package com.esri.arcgisruntime.tasks.geocode;

import com.esri.arcgisruntime.geometry.Point;

import java.util.Collections;
import java.util.Map;

public final class GeocodeResult {
    private final String label;
    private final Point displayLocation;
    private final double score;
    private final Map<String, Object> attributes;

    GeocodeResult(String label, Point displayLocation, double score, Map<String, Object> attributes) {
        this.label = label;
        this.displayLocation = displayLocation;
        this.score = score;
        this.attributes = Collections.unmodifiableMap(attributes);
    }

    public String getLabel() {
        return label;
    }

    public Point getDisplayLocation() {
        return displayLocation;
    }

    public double getScore() {
        return score;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
