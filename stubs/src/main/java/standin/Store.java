package standin;

/*
 * Stand-in for the storage of the program's cloud back end: the organisation, users, apps and
 * their configuration, map layers, work orders, attachments and artifacts, loaded from the seed
 * files (stubs/seed/*.json, with ${base} replaced by this server's address) and kept in memory.
 */

import com.esri.arcgisruntime.tasks.geodatabase.GenerateGeodatabaseJob;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class Store {

    static final String[] SEED_FILES = {"organisation.json", "apps.json", "maps.json", "work.json", "artifacts.json"};

    /** Lifetime of the data server's session tokens. */
    static final long TOKEN_SECONDS = 3600;

    final String base;
    final Jwt jwt = new Jwt();
    final ObjectNode seed = Web.object();

    /** When users, global parameters and positioning configuration last changed (configinfo). */
    long usersChanged;
    long parametersChanged;
    long positioningChanged;

    final Map<Long, ObjectNode> workOrders = new LinkedHashMap<>();
    /** Attachment metadata known to the data server, by global id. */
    final Map<String, ObjectNode> attachments = new LinkedHashMap<>();
    /** Audit entries received with pushes and form deletions. */
    final ArrayNode audits = Web.array();
    /** Artifacts by id, and their content. */
    final Map<Long, ObjectNode> artifacts = new LinkedHashMap<>();
    final Map<Long, byte[]> artifactContent = new LinkedHashMap<>();

    private final AtomicLong ids = new AtomicLong(100000);

    Store(Path seedDir, String base) throws IOException {
        this.base = base;
        for (String name : SEED_FILES) {
            Path file = seedDir.resolve(name);
            if (!Files.exists(file)) continue;
            String text = Files.readString(file, StandardCharsets.UTF_8).replace("${base}", base);
            JsonNode node = Web.JSON.readTree(text);
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                seed.set(field.getKey(), field.getValue());
            }
        }
        long now = System.currentTimeMillis();
        usersChanged = now;
        parametersChanged = now;
        positioningChanged = now;
        for (JsonNode wo : list("workOrders")) {
            workOrders.put(wo.path("id").asLong(), (ObjectNode) wo.deepCopy());
        }
        for (JsonNode artifact : list("artifacts")) {
            ObjectNode copy = ((ObjectNode) artifact).deepCopy();
            byte[] content = copy.has("geoidGrid") ? ArtifactStandIn.geoidGrid(copy.path("name").asText(), copy.remove("geoidGrid"))
                    : copy.path("content").asText("").getBytes(StandardCharsets.UTF_8);
            long type = copy.path("type").path("id").asLong();
            // A pre-generated geodatabase is named by its feature service and made from that service's seeded layers
            if (type == 5) content = geodatabase(copy.path("name").asText());
            if (type == 5 || type == 6 || type == 8) {
                // Geodatabases, geoid grids and replicas travel as a zip holding the one file
                java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
                try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(zipped)) {
                    zip.putNextEntry(new java.util.zip.ZipEntry(type == 5 ? "replica.geodatabase" : copy.path("name").asText()));
                    zip.write(content);
                }
                content = zipped.toByteArray();
            }
            copy.remove("content");
            copy.put("size", content.length);
            artifacts.put(copy.path("id").asLong(), copy);
            artifactContent.put(copy.path("id").asLong(), content);
        }
    }

    /** A geodatabase file of the seeded layers of the feature service at serviceUrl and their features. */
    private byte[] geodatabase(String serviceUrl) throws IOException {
        Map<Long, ObjectNode> layers = new LinkedHashMap<>();
        Map<Long, java.util.List<JsonNode>> features = new LinkedHashMap<>();
        for (JsonNode layer : list("mapLayers")) {
            if (!layer.path("mapService").path("restUrl").asText().equals(serviceUrl)) continue;
            long id = layer.path("layerIndex").asLong();
            layers.put(id, layerDefinition(layer));
            features.put(id, new java.util.ArrayList<>());
            layer.path("features").forEach(features.get(id)::add);
        }
        Path file = Files.createTempFile("standin", ".geodatabase");
        try {
            GenerateGeodatabaseJob.write(file.toFile(), layers, features);
            return Files.readAllBytes(file);
        } catch (Exception e) {
            throw new IOException("Cannot write the geodatabase of " + serviceUrl, e);
        } finally {
            Files.deleteIfExists(file);
        }
    }

    /** A map layer's definition as its service gives it. */
    ObjectNode layerDefinition(JsonNode layer) {
        ObjectNode definition = ((ObjectNode) layer.path("definition")).deepCopy();
        definition.put("id", layer.path("layerIndex").asInt());
        if (!definition.has("name")) definition.put("name", layer.path("label").asText());
        return definition;
    }

    long nextId() {
        return ids.incrementAndGet();
    }

    ArrayNode list(String key) {
        JsonNode node = seed.get(key);
        return node instanceof ArrayNode ? (ArrayNode) node : Web.array();
    }

    ObjectNode byId(String key, long id) {
        for (JsonNode node : list(key)) {
            if (Web.sameId(node.get("id"), id)) return (ObjectNode) node;
        }
        return null;
    }

    /** The element of array whose "id" is id, or null. */
    ObjectNode byIdIn(JsonNode array, long id) {
        for (JsonNode node : array) {
            if (Web.sameId(node.get("id"), id)) return (ObjectNode) node;
        }
        return null;
    }

    /** The seeded roles with the given ids, as the program reads roles. */
    ArrayNode roles(JsonNode ids) {
        ArrayNode result = Web.array();
        for (JsonNode id : ids) {
            ObjectNode role = byId("roles", Web.refId(id));
            if (role != null) result.add(role);
        }
        return result;
    }

    ObjectNode org() {
        return (ObjectNode) list("organisations").get(0);
    }

    ObjectNode user(String userName) {
        if (userName == null) return null;
        for (JsonNode user : list("users")) {
            if (user.path("userName").asText().equalsIgnoreCase(userName)) return (ObjectNode) user;
        }
        return null;
    }

    /** A data server session token for user, and marks the user as having logged in. */
    String issueToken(ObjectNode user, String auth, Long subTenant) {
        long now = System.currentTimeMillis() / 1000;
        ObjectNode claims = Web.object();
        claims.put("iss", "data");
        claims.put("userName", user.path("userName").asText());
        claims.put("userId", user.path("id").asLong());
        claims.put("iat", now);
        claims.put("exp", now + TOKEN_SECONDS);
        claims.put("auth", auth);
        claims.put("tenant", org().path("tenant").asText());
        if (subTenant != null) {
            claims.put("subTenant", subTenant);
            claims.put("subTenantRestricted", false);
        }
        ArrayNode roles = claims.putArray("roles");
        for (JsonNode role : roles(user.path("roles"))) roles.add(role.path("internalName").asText());
        if (!user.path("haveLoggedIn").asBoolean()) {
            user.put("haveLoggedIn", true);
            usersChanged = System.currentTimeMillis();
        }
        return jwt.sign(claims);
    }

    /** The Token body the program reads: {token, expires}. */
    ObjectNode tokenReply(String token) {
        ObjectNode claims = jwt.verify(token);
        ObjectNode reply = Web.object();
        reply.put("token", token);
        reply.put("expires", Web.iso(claims.path("exp").asLong() * 1000));
        return reply;
    }

    /** A portal access token for a user of the organisation. */
    String portalToken(String userName) {
        long now = System.currentTimeMillis() / 1000;
        ObjectNode claims = Web.object();
        claims.put("iss", "portal");
        claims.put("username", userName);
        claims.put("iat", now);
        claims.put("exp", now + TOKEN_SECONDS);
        return jwt.sign(claims);
    }

    /** The claims of a valid data server session token. */
    ObjectNode session(String token) {
        ObjectNode claims = jwt.verify(token);
        return claims != null && "data".equals(claims.path("iss").asText()) ? claims : null;
    }

    boolean hasRole(ObjectNode user, String role) {
        for (JsonNode r : roles(user.path("roles"))) {
            if (role.equals(r.path("internalName").asText())) return true;
        }
        return false;
    }

    boolean hasApplication(ObjectNode user, long appId) {
        for (JsonNode id : user.path("applications")) {
            if (id.asLong() == appId) return true;
        }
        return false;
    }

    /** The REST address of a map layer: its service address with the layer index. */
    String layerUrl(JsonNode layer) {
        String restUrl = layer.path("mapService").path("restUrl").asText();
        JsonNode index = layer.get("layerIndex");
        if (index == null || index.isNull() || index.asInt() < 0) return restUrl;
        return restUrl.replaceFirst("/((MapServer)|(FeatureServer))/?$", "/$1/" + index.asInt());
    }

    /** The work order type seed entry, or null. */
    ObjectNode workOrderType(long id) {
        return byId("workOrderTypes", id);
    }
}
