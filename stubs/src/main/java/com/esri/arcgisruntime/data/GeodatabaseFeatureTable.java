// Stand-in for the map SDK's GeodatabaseFeatureTable: one feature table of a geodatabase file (see Geodatabase for the layout).
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public class GeodatabaseFeatureTable extends ArcGISFeatureTable {
    private final Geodatabase geodatabase;
    final String datasetName;
    final String geometryColumn;

    GeodatabaseFeatureTable(Geodatabase geodatabase, String datasetName, JsonNode definition) {
        this.geodatabase = geodatabase;
        this.datasetName = datasetName;
        this.tableName = datasetName;
        describe(definition);
        String column = definition.path("geometryField").path("name").asText(null);
        for (Field f : fields) {
            if (column == null && f.getFieldType() == Field.Type.GEOMETRY) {
                column = f.getName();
            }
        }
        geometryColumn = column != null ? column : "SHAPE";
    }

    public Geodatabase getGeodatabase() {
        return geodatabase;
    }

    @Override
    protected void onLoad() throws Exception {
        // In this stub, every row is read into memory once when the table loads, and later queries
        // only scan that copy. The SDK queries the geodatabase itself.
        List<Feature> rows = geodatabase.read(this);
        synchronized (features) {
            features.clear();
            features.addAll(rows);
        }
    }

    @Override
    void persist(List<Feature> added) throws Exception {
        geodatabase.insert(this, added);
    }

    @Override
    ArcGISFeatureTable relatedTable(long serviceLayerId) {
        return geodatabase.getGeodatabaseFeatureTableByServiceLayerId(serviceLayerId);
    }

    /** A stored shape: geometry JSON text, or a shape buffer. */
    Geometry geometryFrom(Object stored) {
        try {
            String json;
            if (stored instanceof String) {
                json = (String) stored;
            } else if (stored instanceof byte[]) {
                com.esri.core.geometry.Geometry g = com.esri.core.geometry.GeometryEngine.geometryFromEsriShape(
                        (byte[]) stored, com.esri.core.geometry.Geometry.Type.Unknown);
                json = com.esri.core.geometry.GeometryEngine.geometryToJson((com.esri.core.geometry.SpatialReference) null, g);
            } else {
                return null;
            }
            Geometry g = Geometry.fromJson(json);
            return g != null && g.getSpatialReference() == null && spatialReference != null
                    ? GeometryEngine.project(g, spatialReference) : g;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
