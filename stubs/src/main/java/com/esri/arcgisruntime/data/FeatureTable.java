// Stand-in for the map SDK's FeatureTable: holds features in memory and answers queries by evaluating them.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.internal.Dispatch;
import com.esri.arcgisruntime.internal.Links;
import com.esri.arcgisruntime.internal.LoadableBase;
import com.esri.arcgisruntime.internal.TaskFuture;
import com.esri.arcgisruntime.internal.Where;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public abstract class FeatureTable extends LoadableBase {
    final List<Field> fields = new ArrayList<>();
    final List<Feature> features = new ArrayList<>();
    GeometryType geometryType;
    SpatialReference spatialReference;
    String tableName;

    FeatureTable() {
    }

    /** A feature of this table that is not a service or geodatabase feature. */
    private static final class TableFeature extends Feature {
        TableFeature(FeatureTable table) {
            super(table);
        }
    }

    @Override
    protected void onLoad() throws Exception {
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public List<Field> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean hasGeometry() {
        return geometryType != null && geometryType != GeometryType.UNKNOWN;
    }

    public FeatureLayer getLayer() {
        return (FeatureLayer) Links.LAYER_OF_TABLE.get(this);
    }

    public Feature createFeature() {
        return new TableFeature(this);
    }

    /** The field holding object ids, or null when the table has none. */
    String objectIdFieldName() {
        for (Field f : fields) {
            if (f.getFieldType() == Field.Type.OID) {
                return f.getName();
            }
        }
        return null;
    }

    Field field(String name) {
        for (Field f : fields) {
            if (f.getName().equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }

    public ListenableFuture<Void> addFeatureAsync(Feature feature) {
        return addFeaturesAsync(Collections.singletonList(feature));
    }

    public ListenableFuture<Void> addFeaturesAsync(Iterable<Feature> toAdd) {
        return TaskFuture.run(() -> {
            Dispatch.await(this);
            List<Feature> added = new ArrayList<>();
            String oidField = objectIdFieldName();
            synchronized (features) {
                long next = 1;
                for (Feature f : features) {
                    Object id = oidField == null ? null : f.getAttributes().get(oidField);
                    if (id instanceof Number) {
                        next = Math.max(next, ((Number) id).longValue() + 1);
                    }
                }
                for (Feature f : toAdd) {
                    if (oidField != null && f.getAttributes().get(oidField) == null) {
                        f.getAttributes().put(oidField, next++);
                    }
                    added.add(f);
                }
                persist(added);
                features.addAll(added);
            }
            return null;
        });
    }

    /** Stores added features where the table keeps them (nothing more for in-memory tables). */
    void persist(List<Feature> added) throws Exception {
    }

    /** The features a query looks through. */
    List<Feature> candidates() throws Exception {
        synchronized (features) {
            return new ArrayList<>(features);
        }
    }

    public ListenableFuture<FeatureQueryResult> queryFeaturesAsync(QueryParameters parameters) {
        return TaskFuture.run(() -> new FeatureQueryResult(select(parameters)));
    }

    List<Feature> select(QueryParameters parameters) throws Exception {
        Dispatch.await(this);
        if (getLoadStatus() != LoadStatus.LOADED) {
            throw getLoadError() != null ? getLoadError() : new IllegalStateException(this + " is not loaded");
        }
        Predicate<Map<String, Object>> where = Where.compile(parameters.getWhereClause());
        Set<Long> ids = new HashSet<>(parameters.getObjectIds());
        String oidField = objectIdFieldName();
        Geometry area = parameters.getGeometry();
        List<Feature> result = new ArrayList<>();
        for (Feature f : candidates()) {
            if (!ids.isEmpty()) {
                Object id = oidField == null ? null : f.getAttributes().get(oidField);
                if (!(id instanceof Number) || !ids.contains(((Number) id).longValue())) {
                    continue;
                }
            }
            if (!where.test(f.getAttributes())) {
                continue;
            }
            if (area != null && !area.isEmpty()) {
                Geometry g = f.getGeometry();
                if (g == null || g.isEmpty() || !matches(g, area, parameters.getSpatialRelationship())) {
                    continue;
                }
            }
            result.add(shaped(f, parameters));
            if (parameters.getMaxFeatures() > 0 && result.size() >= parameters.getMaxFeatures()) {
                break;
            }
        }
        return result;
    }

    private static boolean matches(Geometry g, Geometry area, QueryParameters.SpatialRelationship relationship) {
        switch (relationship) {
            case CONTAINS: return GeometryEngine.contains(g, area);
            case WITHIN: return GeometryEngine.contains(GeometryEngine.project(area, g.getSpatialReference()), g);
            // In this stub, every relationship other than CONTAINS and WITHIN, such as DISJOINT or
            // TOUCHES, is tested as an intersection. The SDK evaluates the relationship that the
            // query asks for.
            default: return GeometryEngine.intersects(g, area);
        }
    }

    /** The feature as the query asks to return it: without geometry, or projected to the output reference. */
    private Feature shaped(Feature f, QueryParameters parameters) {
        SpatialReference out = parameters.getOutSpatialReference();
        boolean reproject = out != null && f.getGeometry() != null && !out.equals(f.getGeometry().getSpatialReference());
        if (parameters.isReturnGeometry() && !reproject) {
            return f;
        }
        Feature copy = createFeature();
        copy.getAttributes().putAll(f.getAttributes());
        copy.setGeometry(!parameters.isReturnGeometry() ? null : reproject ? GeometryEngine.project(f.getGeometry(), out) : f.getGeometry());
        return copy;
    }

    /** A feature from its JSON ({"attributes":{...},"geometry":{...}}), values typed by the table's fields. */
    Feature featureFromJson(JsonNode json, SpatialReference geometryReference) {
        Feature feature = createFeature();
        json.path("attributes").fields().forEachRemaining(e -> {
            Field f = field(e.getKey());
            feature.getAttributes().put(f != null ? f.getName() : e.getKey(),
                    Field.value(e.getValue(), f != null ? f.getFieldType() : Field.Type.UNKNOWN));
        });
        JsonNode geometry = json.get("geometry");
        if (geometry != null && geometry.isObject()) {
            Geometry g = Geometry.fromJson(geometry.toString());
            if (g != null && g.getSpatialReference() == null && geometryReference != null) {
                g = GeometryEngine.project(g, geometryReference);
            }
            feature.setGeometry(g);
        }
        return feature;
    }

    static GeometryType geometryTypeOf(String esriGeometryType) {
        switch (esriGeometryType == null ? "" : esriGeometryType) {
            case "esriGeometryPoint": return GeometryType.POINT;
            case "esriGeometryMultipoint": return GeometryType.MULTIPOINT;
            case "esriGeometryPolyline": return GeometryType.POLYLINE;
            case "esriGeometryPolygon": return GeometryType.POLYGON;
            case "esriGeometryEnvelope": return GeometryType.ENVELOPE;
            default: return null;
        }
    }

    static String esriGeometryType(GeometryType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case POINT: return "esriGeometryPoint";
            case MULTIPOINT: return "esriGeometryMultipoint";
            case POLYLINE: return "esriGeometryPolyline";
            case POLYGON: return "esriGeometryPolygon";
            case ENVELOPE: return "esriGeometryEnvelope";
            default: return null;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + tableName + "]";
    }
}
