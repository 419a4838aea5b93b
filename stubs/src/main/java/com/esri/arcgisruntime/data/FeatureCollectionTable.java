// Stand-in for the map SDK's FeatureCollectionTable: a feature table held in memory, to and from feature-set JSON.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.internal.Dispatch;
import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class FeatureCollectionTable extends FeatureTable implements FeatureSet {

    public FeatureCollectionTable(Iterable<Field> fields, GeometryType geometryType, SpatialReference spatialReference) {
        for (Field f : fields) {
            this.fields.add(f);
        }
        this.geometryType = geometryType;
        this.spatialReference = spatialReference;
        Dispatch.await(this);
    }

    @Override
    public Iterator<Feature> iterator() {
        synchronized (features) {
            return new ArrayList<>(features).iterator();
        }
    }

    /** A table holding the features of a feature-set JSON ({geometryType, spatialReference, fields, features}). */
    public static FeatureCollectionTable fromJson(String json) {
        try {
            JsonNode node = Http.JSON.readTree(json);
            ArrayList<Field> fields = new ArrayList<>();
            for (JsonNode f : node.path("fields")) {
                fields.add(Field.fromJson(f));
            }
            FeatureCollectionTable table = new FeatureCollectionTable(fields,
                    geometryTypeOf(node.path("geometryType").asText(null)), ArcGISFeatureTable.spatialReferenceOf(node));
            for (JsonNode f : node.path("features")) {
                table.features.add(table.featureFromJson(f, table.spatialReference));
            }
            return table;
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Invalid feature set JSON", e);
        }
    }

    /** The table as a feature-set JSON, geometries in the table's spatial reference. */
    public String toJson() {
        ObjectNode node = Http.JSON.createObjectNode();
        String type = esriGeometryType(geometryType);
        if (type != null) {
            node.put("geometryType", type);
        }
        if (spatialReference != null) {
            node.putObject("spatialReference").put("wkid", spatialReference.getWkid());
        }
        ArrayNode fieldArray = node.putArray("fields");
        fields.forEach(f -> fieldArray.add(f.toJson()));
        ArrayNode featureArray = node.putArray("features");
        for (Feature f : this) {
            ObjectNode feature = featureArray.addObject();
            ObjectNode attributes = feature.putObject("attributes");
            for (Map.Entry<String, Object> e : f.getAttributes().entrySet()) {
                attributes.set(e.getKey(), Http.JSON.valueToTree(Field.plain(e.getValue())));
            }
            if (f.getGeometry() != null) {
                try {
                    feature.set("geometry", Http.JSON.readTree((spatialReference == null ? f.getGeometry()
                            : GeometryEngine.project(f.getGeometry(), spatialReference)).toJson()));
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return node.toString();
    }
}
