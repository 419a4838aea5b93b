// Stand-in for the map SDK's GenerateGeodatabaseJob: writes a feature service's layers and features to a geodatabase file (layout in Geodatabase).
package com.esri.arcgisruntime.tasks.geodatabase;

import com.esri.arcgisruntime.concurrent.Job;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GenerateGeodatabaseJob extends Job {
    private final String serviceUrl;
    private final Http.Session session;
    private final GenerateGeodatabaseParameters parameters;
    private final String path;

    GenerateGeodatabaseJob(String serviceUrl, Http.Session session, GenerateGeodatabaseParameters parameters, String path) {
        super(serviceUrl + "/createReplica");
        this.serviceUrl = serviceUrl;
        this.session = session;
        this.parameters = parameters;
        this.path = path;
    }

    /** The generated geodatabase (not loaded), once the job has succeeded. */
    public Geodatabase getResult() {
        return getStatus() == Status.SUCCEEDED ? new Geodatabase(path) : null;
    }

    @Override
    protected void execute() throws Exception {
        // The SDK's job has the feature service's createReplica operation build the geodatabase
        // and then downloads it. This stub does something else: it queries each layer's features
        // itself, applies the extent filter in the client, and writes its own SQLite layout.
        Http.Session requests = new Http.Session();
        requests.credential = getCredential() != null ? getCredential() : session.credential;
        requests.configuration = session.configuration;
        Map<Long, ObjectNode> layers = new LinkedHashMap<>();
        Map<Long, List<JsonNode>> features = new LinkedHashMap<>();
        List<Long> ids = parameters.layerIds;
        for (int i = 0; i < ids.size(); i++) {
            layers.put(ids.get(i), (ObjectNode) Http.json(serviceUrl + "/" + ids.get(i), requests));
            features.put(ids.get(i), features(ids.get(i), requests));
            setProgress((i + 1) * 100 / (ids.size() + 1));
        }
        write(new File(path), layers, features);
    }

    /**
     * Writes a geodatabase file (layout in Geodatabase) holding the given service layers, by layer id, with their
     * features (feature JSON: attributes and geometry). The stand-in back end writes its pre-generated geodatabases
     * with it too.
     */
    public static void write(File target, Map<Long, ObjectNode> layers, Map<Long, List<JsonNode>> features) throws Exception {
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        File partial = new File(target.getPath() + ".partial");
        Files.deleteIfExists(partial.toPath());
        Set<String> datasets = new HashSet<>();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + partial.getPath())) {
            try (Statement st = db.createStatement()) {
                st.execute("CREATE TABLE GDB_ServiceItems (DatasetName TEXT, ItemType INTEGER, ItemId INTEGER, ItemInfo TEXT)");
            }
            for (Map.Entry<Long, ObjectNode> layer : layers.entrySet()) {
                writeLayer(db, layer.getKey(), layer.getValue(), features.getOrDefault(layer.getKey(), List.of()), datasets);
            }
        }
        Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The layer's features that intersect the requested extent, page by page. */
    private List<JsonNode> features(long layerId, Http.Session requests) throws Exception {
        List<JsonNode> result = new ArrayList<>();
        Geometry extent = parameters.getExtent();
        int offset = 0;
        while (true) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("where", "1=1");
            params.put("outFields", "*");
            params.put("returnGeometry", "true");
            if (parameters.getOutSpatialReference() != null) {
                params.put("outSR", String.valueOf(parameters.getOutSpatialReference().getWkid()));
            }
            if (offset > 0) {
                params.put("resultOffset", String.valueOf(offset));
            }
            JsonNode reply = Http.json(serviceUrl + "/" + layerId + "/query", params, requests);
            JsonNode srNode = reply.path("spatialReference");
            for (JsonNode f : reply.path("features")) {
                ObjectNode feature = ((ObjectNode) f).deepCopy();
                JsonNode g = feature.get("geometry");
                if (g != null && g.isObject()) {
                    if (!g.has("spatialReference") && srNode.isObject()) {
                        ((ObjectNode) g).set("spatialReference", srNode);
                    }
                    Geometry geometry = Geometry.fromJson(g.toString());
                    if (extent != null && geometry != null && !GeometryEngine.intersects(geometry, extent)) {
                        continue;
                    }
                }
                result.add(feature);
            }
            offset += reply.path("features").size();
            if (!reply.path("exceededTransferLimit").asBoolean(false) || reply.path("features").size() == 0) {
                return result;
            }
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static String sqlType(String esriType) {
        switch (esriType) {
            case "esriFieldTypeOID":
            case "esriFieldTypeInteger":
            case "esriFieldTypeSmallInteger":
            case "esriFieldTypeDate": return "integer";
            case "esriFieldTypeDouble":
            case "esriFieldTypeSingle": return "real";
            case "esriFieldTypeBlob":
            case "esriFieldTypeRaster": return "blob";
            default: return "text";
        }
    }

    private static void writeLayer(Connection db, long layerId, ObjectNode layer, List<JsonNode> features, Set<String> datasets)
            throws Exception {
        String base = layer.path("name").asText("layer" + layerId).replaceAll("[^A-Za-z0-9_]", "_");
        String dataset = base;
        for (int n = 2; !datasets.add(dataset.toLowerCase(Locale.ROOT)); n++) {
            dataset = base + "_" + n;
        }
        String shape = layer.path("geometryField").path("name").asText("SHAPE");
        List<String> columns = new ArrayList<>();
        List<String> definitions = new ArrayList<>();
        for (JsonNode field : layer.path("fields")) {
            String type = field.path("type").asText("");
            if ("esriFieldTypeGeometry".equals(type)) {
                shape = field.path("name").asText(shape);
                continue;
            }
            columns.add(field.path("name").asText());
            definitions.add(quote(field.path("name").asText()) + " " + sqlType(type)
                    + ("esriFieldTypeOID".equals(type) ? " PRIMARY KEY" : ""));
        }
        boolean hasGeometry = layer.hasNonNull("geometryType");
        if (hasGeometry) {
            definitions.add(quote(shape) + " text");
        }
        try (Statement st = db.createStatement()) {
            st.execute("CREATE TABLE " + quote(dataset) + " (" + String.join(", ", definitions) + ")");
            int n = 0;
            List<String> indexed = new ArrayList<>();
            for (JsonNode index : layer.path("indexes")) {
                List<String> fields = new ArrayList<>();
                for (String f : index.path("fields").asText("").split(",")) {
                    if (columns.stream().anyMatch(c -> c.equalsIgnoreCase(f.trim()))) {
                        fields.add(quote(f.trim()));
                    }
                }
                if (!fields.isEmpty()) {
                    indexed.add(String.join(",", fields));
                }
            }
            String display = layer.path("displayField").asText("");
            if (indexed.isEmpty() && columns.stream().anyMatch(c -> c.equalsIgnoreCase(display))) {
                indexed.add(quote(display));
            }
            for (String fields : indexed) {
                st.execute("CREATE INDEX " + quote(dataset + "_idx" + (++n)) + " ON " + quote(dataset) + " (" + fields + ")");
            }
        }
        try (PreparedStatement ps = db.prepareStatement("INSERT INTO GDB_ServiceItems (DatasetName, ItemType, ItemId, ItemInfo) VALUES (?, ?, ?, ?)")) {
            ObjectNode definition = layer.deepCopy();
            definition.putObject("geometryField").put("name", shape);
            ps.setString(1, dataset);
            ps.setInt(2, hasGeometry ? 1 : 2);
            ps.setLong(3, layerId);
            ps.setString(4, definition.toString());
            ps.executeUpdate();
        }
        List<String> all = new ArrayList<>();
        columns.forEach(c -> all.add(quote(c)));
        if (hasGeometry) {
            all.add(quote(shape));
        }
        String sql = "INSERT INTO " + quote(dataset) + " (" + String.join(", ", all) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(all.size(), "?")) + ")";
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (JsonNode f : features) {
                JsonNode attributes = f.path("attributes");
                for (int i = 0; i < columns.size(); i++) {
                    JsonNode v = attributes.get(columns.get(i));
                    ps.setObject(i + 1, v == null || v.isNull() ? null
                            : v.isIntegralNumber() ? (Object) v.asLong() : v.isNumber() ? (Object) v.asDouble() : v.asText());
                }
                if (hasGeometry) {
                    JsonNode g = f.get("geometry");
                    ps.setString(columns.size() + 1, g == null || g.isNull() ? null : g.toString());
                }
                ps.executeUpdate();
            }
        }
    }
}
