// Stand-in for the map SDK's Feature: attributes and a geometry, belonging to a feature table.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.geometry.Geometry;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Feature {
    private final FeatureTable featureTable;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private volatile Geometry geometry;

    Feature(FeatureTable featureTable) {
        this.featureTable = featureTable;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public FeatureTable getFeatureTable() {
        return featureTable;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "Feature" + attributes;
    }
}
