// Stand-in for the map SDK's Geodatabase: a SQLite geodatabase file read and written through sqlite-jdbc.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.internal.Http;
import com.esri.arcgisruntime.internal.LoadableBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * File layout this stand-in reads and its GenerateGeodatabaseJob writes: a SQLite database with a table
 * GDB_ServiceItems(DatasetName TEXT, ItemType INTEGER, ItemId INTEGER, ItemInfo TEXT), one row per layer or table,
 * where ItemInfo is the layer's definition JSON as its service gives it (name, fields, geometryType, extent,
 * objectIdField, displayField, drawingInfo, relationships, ...), ItemId its service layer id and DatasetName the
 * SQL table holding its features: one column per field, named as the field, plus the geometry column
 * (geometryField.name, else SHAPE) holding the geometry as geometry JSON text.
 */
public class Geodatabase extends LoadableBase {
    private final String path;
    private final List<GeodatabaseFeatureTable> tables = new ArrayList<>();
    private Connection connection;

    public Geodatabase(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    protected void onLoad() throws Exception {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException("No geodatabase at " + path);
        }
        List<GeodatabaseFeatureTable> found = new ArrayList<>();
        try (Statement st = connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT DatasetName, ItemInfo FROM GDB_ServiceItems")) {
            while (rs.next()) {
                String dataset = rs.getString(1);
                String info = rs.getString(2);
                if (dataset == null || info == null) {
                    continue;
                }
                JsonNode definition = Http.JSON.readTree(info);
                if (definition.isObject() && definition.has("fields")) {
                    found.add(new GeodatabaseFeatureTable(this, dataset, definition));
                }
            }
        }
        synchronized (tables) {
            tables.clear();
            tables.addAll(found);
        }
    }

    private synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:sqlite:" + path);
        }
        return connection;
    }

    public void close() {
        synchronized (this) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    // already unusable
                }
                connection = null;
            }
        }
    }

    public List<GeodatabaseFeatureTable> getGeodatabaseFeatureTables() {
        synchronized (tables) {
            return Collections.unmodifiableList(new ArrayList<>(tables));
        }
    }

    public GeodatabaseFeatureTable getGeodatabaseFeatureTable(String tableName) {
        for (GeodatabaseFeatureTable t : getGeodatabaseFeatureTables()) {
            if (t.getTableName().equalsIgnoreCase(tableName)
                    || (t.getLayerInfo() != null && tableName.equalsIgnoreCase(t.getLayerInfo().getServiceLayerName()))) {
                return t;
            }
        }
        return null;
    }

    public GeodatabaseFeatureTable getGeodatabaseFeatureTableByServiceLayerId(long serviceLayerId) {
        for (GeodatabaseFeatureTable t : getGeodatabaseFeatureTables()) {
            if (t.getServiceLayerId() == serviceLayerId) {
                return t;
            }
        }
        return null;
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    List<Feature> read(GeodatabaseFeatureTable table) throws SQLException {
        List<Feature> result = new ArrayList<>();
        synchronized (this) {
            try (Statement st = connection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT * FROM " + quote(table.datasetName))) {
                ResultSetMetaData md = rs.getMetaData();
                Map<String, Integer> columns = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    columns.put(md.getColumnName(i).toLowerCase(Locale.ROOT), i);
                }
                Integer shape = columns.get(table.geometryColumn.toLowerCase(Locale.ROOT));
                while (rs.next()) {
                    Feature f = table.createFeature();
                    for (Field field : table.fields) {
                        Integer column = columns.get(field.getName().toLowerCase(Locale.ROOT));
                        if (column != null && field.getFieldType() != Field.Type.GEOMETRY) {
                            f.getAttributes().put(field.getName(), Field.convert(rs.getObject(column), field.getFieldType()));
                        }
                    }
                    if (shape != null) {
                        f.setGeometry(table.geometryFrom(rs.getObject(shape)));
                    }
                    result.add(f);
                }
            }
        }
        return result;
    }

    void insert(GeodatabaseFeatureTable table, List<Feature> added) throws SQLException {
        synchronized (this) {
            Map<String, String> columns = new HashMap<>();
            try (Statement st = connection().createStatement();
                 ResultSet rs = st.executeQuery("PRAGMA table_info(" + quote(table.datasetName) + ")")) {
                while (rs.next()) {
                    columns.put(rs.getString("name").toLowerCase(Locale.ROOT), rs.getString("name"));
                }
            }
            for (Feature f : added) {
                List<String> names = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                for (Map.Entry<String, Object> e : f.getAttributes().entrySet()) {
                    String column = columns.get(e.getKey().toLowerCase(Locale.ROOT));
                    if (column != null && !column.equalsIgnoreCase(table.geometryColumn)) {
                        names.add(quote(column));
                        values.add(Field.plain(e.getValue()));
                    }
                }
                String shape = columns.get(table.geometryColumn.toLowerCase(Locale.ROOT));
                if (shape != null && f.getGeometry() != null) {
                    Geometry g = table.getSpatialReference() == null ? f.getGeometry()
                            : GeometryEngine.project(f.getGeometry(), table.getSpatialReference());
                    names.add(quote(shape));
                    values.add(g.toJson());
                }
                String sql = "INSERT INTO " + quote(table.datasetName) + " (" + String.join(",", names) + ") VALUES ("
                        + String.join(",", Collections.nCopies(names.size(), "?")) + ")";
                try (PreparedStatement ps = connection().prepareStatement(sql)) {
                    for (int i = 0; i < values.size(); i++) {
                        ps.setObject(i + 1, values.get(i));
                    }
                    ps.executeUpdate();
                }
            }
        }
    }
}
