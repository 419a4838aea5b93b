// Stand-in for the map SDK's Viewpoint: what a map view shows (a centre and scale, or an area), to and from JSON.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public final class Viewpoint {
    public enum Type { CENTER_AND_SCALE, BOUNDING_GEOMETRY }

    private final Geometry targetGeometry;
    private final double targetScale;
    private final double rotation;

    public Viewpoint(Point center, double scale) {
        this(center, scale, 0);
    }

    public Viewpoint(Point center, double scale, double rotation) {
        this.targetGeometry = center;
        this.targetScale = scale;
        this.rotation = rotation;
    }

    public Viewpoint(Envelope area) {
        this.targetGeometry = area;
        this.targetScale = Double.NaN;
        this.rotation = 0;
    }

    public Geometry getTargetGeometry() {
        return targetGeometry;
    }

    public double getTargetScale() {
        return targetScale;
    }

    public double getRotation() {
        return rotation;
    }

    public Type getType() {
        return Double.isNaN(targetScale) ? Type.BOUNDING_GEOMETRY : Type.CENTER_AND_SCALE;
    }

    public String toJson() {
        ObjectNode node = Http.JSON.createObjectNode();
        node.put("rotation", rotation);
        if (!Double.isNaN(targetScale)) {
            node.put("scale", targetScale);
        }
        try {
            node.set("targetGeometry", Http.JSON.readTree(targetGeometry.toJson()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return node.toString();
    }

    public static Viewpoint fromJson(String json) {
        try {
            JsonNode node = Http.JSON.readTree(json);
            Geometry target = Geometry.fromJson(node.path("targetGeometry").toString());
            if (target == null) {
                return null;
            }
            if (node.has("scale") && target instanceof Point) {
                return new Viewpoint((Point) target, node.path("scale").asDouble(), node.path("rotation").asDouble(0));
            }
            return new Viewpoint(target instanceof Envelope ? (Envelope) target : target.getExtent());
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Invalid viewpoint JSON", e);
        }
    }
}
