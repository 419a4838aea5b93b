/*
 * Serves an in-memory imitation of a telemetry recorder REST API under a path prefix, plus an HTML
 * measurement chart page on a second fixed context. register reads telog.json from the seed folder
 * into one JSON tree whose arrays act as tables, and every later request reads and changes that
 * tree. handle rejects requests without a non-empty Bearer header and splits the path after /api/
 * and the query. Under a lock on the instance, it first completes the maintenance calls whose four
 * two-second phases have passed, then routes by the first path segment. Lists pass through list,
 * which filters by query parameters, sorts by sortBy and pages, and adds linked relation blocks
 * and paging counts when the Accept header contains format=include. Errors thrown as Reply are
 * sent as a JSON Message with their status, and any other runtime exception is sent as a 500.
 */
package standin;

// Stand-in for the telemetry (remote terminal unit) API server that the program reaches at the
// global parameter TELOG_DHS_TWA_URL (= <base><prefix without its trailing slash>, paths such as
// /api/sites appended; clients: unity/ws/telog/TelogService*.kt, unity/ws/TelogSync.kt and the
// Telog*PullTask classes). Requests carry the data server's Bearer token; any non-empty one is
// accepted. Lists are answered in the {data, linked, paging} include format when the Accept header
// asks for format=include. Every reply is computed from the records kept in memory, loaded from
// <seedDir>/telog.json and changed by the program's calls. The recorders themselves are simulated:
// a maintenance call requested for a site runs through its phases in CALL_PHASE_MILLIS steps and,
// when it completes, the recorder's last call time, call status and pending changes are updated.
// A measurement fed by a recorder channel logs a reading every intervalMinutes, following the hourly
// values of its "logging" record. The same server answers the measurement chart page that the
// program shows at the global parameter MOBILE_WEBVIEWS_URL (= <base>/webviews) + /telog-measurements/.

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class TelogStandIn implements HttpHandler {

    private static final ObjectMapper JSON = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, JsonReadFeature.ALLOW_TRAILING_COMMA,
                    JsonReadFeature.ALLOW_SINGLE_QUOTES)
            .build();

    /** The date form of the API: seconds and a numeric offset, e.g. 2024-05-01T10:00:00+0000. */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    /** Length of each phase of a simulated call: queued, dialling, connected, transferring. */
    private static final long CALL_PHASE_MILLIS = 2000;

    /** Query parameters that are not filters on the listed records. */
    private static final Set<String> NOT_FILTERS = Set.of("include", "page", "pagesize", "sortby", "associated",
            "alarmsafterid", "autoassignchannels", "preview");

    private final String prefix;
    private final ObjectNode db;
    private final Map<String, byte[]> documentData = new HashMap<>();

    private static final class Reply extends RuntimeException {
        final int status;

        Reply(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private TelogStandIn(String prefix, ObjectNode db) {
        this.prefix = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
        this.db = db;
        // the content of a seeded site document is kept with the uploaded ones, not in its record
        for (ObjectNode doc : rows("sitedocuments")) {
            if (doc.has("data")) documentData.put(doc.path("globalId").asText(), Base64.getDecoder().decode(doc.remove("data").asText()));
        }
    }

    public static HttpContext register(HttpServer server, String prefix, Path seedDir) {
        try {
            ObjectNode seed = (ObjectNode) JSON.readTree(seedDir.resolve("telog.json").toFile());
            TelogStandIn telog = new TelogStandIn(prefix, seed);
            server.createContext("/webviews/telog-measurements/", telog::chartPage);
            return server.createContext(prefix, telog);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------- transport

    private record Request(String method, List<String> path, Map<String, String> query, boolean include,
                           byte[] body, String contentType) {
        JsonNode json() {
            try {
                return body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
            } catch (IOException e) {
                throw new Reply(400, "Body is not JSON: " + e.getMessage());
            }
        }

        Set<String> includes() {
            Set<String> set = new LinkedHashSet<>();
            for (String s : query.getOrDefault("include", "").split(",")) if (!s.isBlank()) set.add(s.trim().toLowerCase());
            return set;
        }
    }

    private record Bytes(String contentType, byte[] bytes) {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7) || auth.substring(7).isBlank()) {
                send(exchange, 401, message("Authorization has been denied for this request."));
                return;
            }
            String rawPath = exchange.getRequestURI().getPath().substring(prefix.length());
            if (!rawPath.startsWith("/api/")) {
                send(exchange, 404, message("Not found"));
                return;
            }
            List<String> path = new ArrayList<>(List.of(rawPath.substring(5).split("/", -1)));
            while (path.size() > 1 && path.get(path.size() - 1).isEmpty()) path.remove(path.size() - 1);
            path.replaceAll(s -> URLDecoder.decode(s, StandardCharsets.UTF_8));
            Map<String, String> query = new LinkedHashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String accept = String.valueOf(exchange.getRequestHeaders().getFirst("Accept"));
            Request r = new Request(exchange.getRequestMethod().toUpperCase(), path, query,
                    accept.contains("format=include"), exchange.getRequestBody().readAllBytes(),
                    exchange.getRequestHeaders().getFirst("Content-Type"));
            Object result;
            int status = 200;
            synchronized (this) {
                advanceCalls();
                result = route(r);
                if (result instanceof Created c) {
                    status = 201;
                    result = c.body;
                }
            }
            if (result instanceof Bytes b) {
                exchange.getResponseHeaders().set("Content-Type", b.contentType);
                exchange.sendResponseHeaders(200, b.bytes.length);
                exchange.getResponseBody().write(b.bytes);
            } else {
                send(exchange, status, (JsonNode) result);
            }
        } catch (Reply e) {
            send(exchange, e.status, message(e.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 500, message(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private record Created(JsonNode body) {
    }

    private static ObjectNode message(String text) {
        ObjectNode m = JSON.createObjectNode();
        m.put("Message", text);
        return m;
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    // ---------------------------------------------------------------- routes

    private Object route(Request r) {
        List<String> p = r.path();
        String m = r.method();
        String resource = p.get(0).toLowerCase();
        int n = p.size();
        switch (resource) {
            case "info":
                if (m.equals("GET") && n == 1) return info();
                break;
            case "settingsections":
                if (m.equals("GET") && n == 1) return settingSections(r);
                break;
            case "sitetypes":
                if (m.equals("GET") && n == 1) return list(r, rows("sitetypes"), null);
                break;
            case "groups":
                if (m.equals("GET") && n == 1) return list(r, groupModels(rows("groups")), null);
                break;
            case "sites":
                return sites(r, p, m);
            case "recorders":
                return recorders(r, p, m);
            case "pendingrecorders":
                if (m.equals("PUT") && n == 2) {
                    ObjectNode pending = find("pendingrecorders", "id", p.get(1));
                    if (pending == null) {
                        pending = table("pendingrecorders").addObject();
                        pending.put("id", p.get(1));
                    }
                    copyKnown((ObjectNode) r.json(), pending, Set.of("enableDormantMode"));
                    ObjectNode recorder = find("recorders", "id", p.get(1));
                    if (recorder != null) copyKnown((ObjectNode) r.json(), recorder, Set.of("enableDormantMode"));
                    return pending.deepCopy();
                }
                break;
            case "measurements":
                if (m.equals("GET") && n == 1) return measurements(r, rows("measurements"));
                break;
            case "sensorchannels":
                if (m.equals("GET") && n == 1) return sensorChannels(r, rows("sensorchannels"), List.of("recId", "channelIndex"));
                break;
            case "sitedocuments":
                return siteDocuments(r, p, m);
            case "alarms":
                if (m.equals("GET") && n == 1) return alarms(r);
                break;
            default:
                break;
        }
        throw new Reply(404, "No resource at " + String.join("/", p));
    }

    private ObjectNode info() {
        String version = db.path("info").path("version").asText();
        ObjectNode v = JSON.createObjectNode();
        v.put("version", version);
        String[] parts = version.split("-", 2);
        String[] numbers = parts[0].split("\\.");
        if (numbers.length > 0) v.put("major", parseInt(numbers[0]));
        if (numbers.length > 1) v.put("minor", parseInt(numbers[1]));
        if (numbers.length > 2) v.put("build", parseInt(numbers[2]));
        if (parts.length > 1) v.put("hash", parts[1]);
        return v;
    }

    private JsonNode settingSections(Request r) {
        List<ObjectNode> sections = new ArrayList<>();
        for (ObjectNode s : rows("settingsections")) {
            ObjectNode section = s.deepCopy();
            section.remove("settings");
            sections.add(section);
        }
        return list(r, sections, (links, shown) -> {
            if (!r.includes().contains("settings")) return;
            ObjectNode block = block(links, "settings", "id");
            for (ObjectNode section : shown) {
                ObjectNode kept = find("settingsections", "id", section.path("id").asText());
                for (JsonNode setting : kept.path("settings")) {
                    ObjectNode model = (ObjectNode) setting.deepCopy();
                    model.set("sectionId", section.get("id"));
                    relate(block, section.path("id").asText(), section.path("id").asText() + "|" + model.path("name").asText(), model);
                }
            }
        });
    }

    // ---------------------------------------------------------------- sites

    private Object sites(Request r, List<String> p, String m) {
        int n = p.size();
        if (n == 1 && m.equals("GET")) return siteList(r, rows("sites"));
        if (n == 1 && m.equals("POST")) return new Created(createSite((ObjectNode) r.json()));
        ObjectNode site = find("sites", "id", p.get(1));
        if (site == null) throw new Reply(404, "Site " + p.get(1) + " not found");
        if (n == 2 && m.equals("GET")) return r.include() ? single((ObjectNode) siteList(r, List.of(site))) : siteView(site);
        String sub = p.get(2).toLowerCase();
        if (n == 3 && sub.equals("measurements") && m.equals("GET")) {
            boolean associatedOnly = "true".equalsIgnoreCase(r.query().get("associated"));
            List<ObjectNode> list = new ArrayList<>();
            for (ObjectNode meas : rows("measurements")) {
                if (!meas.path("siteId").asText().equals(site.path("id").asText())) continue;
                if (associatedOnly && assignmentsOfMeasurement(meas.path("id").asText()).isEmpty()) continue;
                list.add(meas);
            }
            return measurements(r, list);
        }
        if (n == 3 && sub.equals("recorderassignments") && m.equals("POST")) {
            String recId = r.json().path("recId").asText();
            return new Created(assign(recorder(recId), site));
        }
        if (n == 3 && sub.equals("maintenancecall")) {
            if (m.equals("PUT")) return startCall(site);
            if (m.equals("GET")) return callState(site);
        }
        throw new Reply(404, "No resource at " + String.join("/", p));
    }

    /** A site as reported: it is in alarm while any of its alarms is active. */
    private ObjectNode siteView(ObjectNode site) {
        ObjectNode v = site.deepCopy();
        boolean active = false;
        for (ObjectNode alarm : rows("alarms")) {
            active |= alarm.path("siteId").asText().equals(site.path("id").asText()) && alarm.path("isActive").asBoolean();
        }
        v.put("alarmActive", active);
        return v;
    }

    private JsonNode siteList(Request r, List<ObjectNode> sites) {
        List<ObjectNode> views = new ArrayList<>();
        for (ObjectNode site : sites) views.add(siteView(site));
        return list(r, views, (links, shown) -> {
            if (!r.includes().contains("groups")) return;
            ObjectNode block = block(links, "groups", "id");
            for (ObjectNode site : shown) {
                for (ObjectNode group : rows("groups")) {
                    if (texts(group.path("siteIds")).contains(site.path("id").asText())) {
                        relate(block, site.path("id").asText(), group.path("id").asText(), groupModels(List.of(group)).get(0));
                    }
                }
            }
        });
    }

    private ObjectNode createSite(ObjectNode body) {
        String name = body.path("name").asText("");
        if (name.isBlank()) throw new Reply(400, "A site needs a name");
        for (ObjectNode s : rows("sites")) {
            if (s.path("name").asText().equalsIgnoreCase(name)) throw new Reply(409, "A site named " + name + " exists");
        }
        ObjectNode site = table("sites").addObject();
        site.put("id", nextId("sites"));
        copyKnown(body, site, Set.of("name", "userField1", "userField2", "userField3", "userField4", "userField5",
                "timeZoneId", "notes", "x", "y", "z", "typeName"));
        for (String key : List.of("x", "y", "z")) if (site.has(key)) site.put(key, site.get(key).asText());
        if (!site.hasNonNull("typeName")) {
            for (ObjectNode t : rows("sitetypes")) if (t.path("isDefault").asBoolean()) site.set("typeName", t.get("name"));
        }
        site.put("status", body.path("status").asText("In Service"));
        site.put("isInactive", false);
        return siteView(site);
    }

    private List<ObjectNode> groupModels(List<ObjectNode> groups) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode g : groups) {
            ObjectNode model = g.deepCopy();
            model.remove("siteIds");
            list.add(model);
        }
        return list;
    }

    // ---------------------------------------------------------------- recorders

    private ObjectNode recorder(String id) {
        ObjectNode rec = find("recorders", "id", id);
        if (rec == null) throw new Reply(404, "Recorder " + id + " not found");
        return rec;
    }

    private Object recorders(Request r, List<String> p, String m) {
        int n = p.size();
        if (n == 1 && m.equals("GET")) {
            Map<String, String> query = new LinkedHashMap<>(r.query());
            // Templates are listed only when asked for.
            query.putIfAbsent("template", "false");
            return recorderList(r, filter(rows("recorders"), query));
        }
        ObjectNode rec = recorder(p.get(1));
        String recId = rec.path("id").asText();
        if (n == 2 && m.equals("GET")) return r.include() ? single((ObjectNode) recorderList(r, List.of(rec))) : rec.deepCopy();
        if (n == 2 && m.equals("PUT")) {
            ObjectNode body = (ObjectNode) r.json();
            if (body.hasNonNull("sourceTemplateId")) {
                // The template is named by its id or, by the older screens, by its name.
                String wanted = body.get("sourceTemplateId").asText();
                ObjectNode template = find("recorders", "id", wanted);
                for (ObjectNode t : rows("recorders")) {
                    if (template == null && t.path("template").asBoolean() && t.path("name").asText().equals(wanted)) template = t;
                }
                if (template == null) throw new Reply(404, "Template " + wanted + " not found");
                copyConfiguration(template, rec, false, false);
            }
            copyKnown(body, rec, Set.of("name", "description", "enableDormantMode", "callInScheduleType", "callInTime"));
            if (body.has("enableDormantMode")) rec.put("pendingChanges", true);
            return rec.deepCopy();
        }
        String sub = p.get(2).toLowerCase();
        switch (sub) {
            case "config":
                if (n == 3 && m.equals("PUT")) {
                    JsonNode body = r.json();
                    ObjectNode other = recorder(body.path("otherRecId").asText());
                    copyConfiguration(other, rec, body.path("preserveChannelAndSensor").asBoolean(false),
                            body.path("preserveSensorConfig").asBoolean(false));
                    return rec.deepCopy();
                }
                break;
            case "channels":
                if (n == 3 && m.equals("GET")) {
                    List<ObjectNode> channels = ofRecorder("channels", recId);
                    return recorderChannels(r, channels, "id");
                }
                break;
            case "sensors":
                if (n == 3 && m.equals("GET")) return list(r, ofRecorder("sensors", recId), null);
                if (n >= 4) {
                    ObjectNode sensor = null;
                    for (ObjectNode s : ofRecorder("sensors", recId)) if (s.path("sensorIndex").asText().equals(p.get(3))) sensor = s;
                    if (sensor == null) throw new Reply(404, "Sensor " + p.get(3) + " not found");
                    if (n == 4 && m.equals("GET")) return sensor.deepCopy();
                    if (n == 4 && m.equals("PUT")) {
                        ObjectNode body = (ObjectNode) r.json();
                        body.fields().forEachRemaining(e -> {
                            if (!e.getKey().equals("recId") && !e.getKey().equals("sensorIndex") && !e.getKey().equals("sensorPortName")) {
                                sensorOf(recId, p.get(3)).set(e.getKey(), e.getValue());
                            }
                        });
                        rec.put("pendingChanges", true);
                        return sensorOf(recId, p.get(3)).deepCopy();
                    }
                    if (n == 5 && p.get(4).equalsIgnoreCase("channels") && m.equals("GET")) {
                        List<ObjectNode> channels = new ArrayList<>();
                        for (ObjectNode c : ofRecorder("sensorchannels", recId)) {
                            if (c.path("sensorIndex").asText().equals(p.get(3))) channels.add(c);
                        }
                        return sensorChannels(r, channels, List.of("channelIndex", "recId"));
                    }
                }
                break;
            case "batteries":
                if (n == 3 && m.equals("POST")) {
                    JsonNode body = r.json();
                    ObjectNode battery = null;
                    for (ObjectNode b : ofRecorder("batteries", recId)) {
                        if (b.path("batteryType").asInt() == body.path("batteryType").asInt(0)) battery = b;
                    }
                    if (battery == null) {
                        battery = table("batteries").addObject();
                        battery.put("recId", recId);
                        battery.put("batteryType", body.path("batteryType").asInt(0));
                    }
                    battery.put("replacementDate", body.path("replacementDate").asText(now()));
                    battery.put("comments", body.path("comments").asText(""));
                    // A new battery is reported as good until the recorder tells otherwise.
                    battery.put("batteryStatus", 0);
                    return new Created(battery.deepCopy());
                }
                if (n == 3 && m.equals("GET")) return list(r, ofRecorder("batteries", recId), null);
                break;
            case "callstatus":
                if (n == 3 && m.equals("GET")) return callStatus(rec);
                break;
            case "assignments":
                if (n == 3) return assignments(r, rec, m);
                break;
            default:
                break;
        }
        throw new Reply(404, "No resource at " + String.join("/", p));
    }

    private static ObjectNode single(ObjectNode listResponse) {
        ObjectNode v = listResponse.deepCopy();
        v.set("data", listResponse.path("data").path(0));
        return v;
    }

    private JsonNode recorderList(Request r, List<ObjectNode> recorders) {
        Set<String> includes = r.includes();
        return list(r, recorders, (links, shown) -> {
            for (String name : includes) {
                switch (name) {
                    case "activerecorderassignments" -> {
                        ObjectNode block = block(links, name, "id");
                        for (ObjectNode rec : shown) {
                            ObjectNode a = activeAssignment("recId", rec.path("id").asText());
                            if (a != null) relate(block, rec.path("id").asText(), a.path("id").asText(), a);
                        }
                    }
                    case "sites" -> {
                        ObjectNode block = block(links, name, "id");
                        for (ObjectNode rec : shown) {
                            ObjectNode a = activeAssignment("recId", rec.path("id").asText());
                            ObjectNode site = a == null ? null : find("sites", "id", a.path("siteId").asText());
                            if (site != null) relate(block, rec.path("id").asText(), site.path("id").asText(), siteView(site));
                        }
                    }
                    case "batteries" -> relatedToRecorders(links, name, "batteries", shown, b -> b.path("batteryType").asText());
                    case "configoptions" -> relatedToRecorders(links, name, "configoptions", shown, c -> c.path("channelId").asText());
                    case "channels" -> relatedToRecorders(links, name, "channels", shown, c -> c.path("id").asText());
                    case "sensors" -> relatedToRecorders(links, name, "sensors", shown, s -> s.path("sensorIndex").asText());
                    case "sensorports" -> relatedToRecorders(links, name, "sensorports", shown, s -> s.path("portId").asText());
                    default -> {
                    }
                }
            }
        });
    }

    private void relatedToRecorders(ObjectNode links, String name, String table, List<ObjectNode> recorders,
                                    Function<ObjectNode, String> key) {
        ObjectNode block = block(links, name, "id");
        for (ObjectNode rec : recorders) {
            String recId = rec.path("id").asText();
            for (ObjectNode model : ofRecorder(table, recId)) relate(block, recId, recId + "|" + key.apply(model), model);
        }
    }

    private List<ObjectNode> ofRecorder(String table, String recId) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode row : rows(table)) if (row.path("recId").asText().equals(recId)) list.add(row);
        return list;
    }

    private ObjectNode sensorOf(String recId, String index) {
        for (ObjectNode s : ofRecorder("sensors", recId)) if (s.path("sensorIndex").asText().equals(index)) return s;
        throw new Reply(404, "Sensor " + index + " not found");
    }

    /** Copies channels, channel configuration and sensors of one recorder onto another, as the next call will program them. */
    private void copyConfiguration(ObjectNode from, ObjectNode to, boolean keepChannelsAndSensors, boolean keepSensorConfig) {
        String source = from.path("id").asText(), target = to.path("id").asText();
        if (!keepChannelsAndSensors) {
            for (String table : List.of("channels", "configoptions", "sensorchannels")) {
                Map<String, ObjectNode> existing = new HashMap<>();
                for (ObjectNode row : ofRecorder(table, target)) existing.put(rowKey(table, row), row);
                for (ObjectNode row : ofRecorder(table, source)) {
                    ObjectNode copy = existing.get(rowKey(table, row));
                    if (copy == null) {
                        copy = table(table).addObject();
                    }
                    copy.setAll(row);
                    copy.put("recId", target);
                }
            }
        }
        if (!keepChannelsAndSensors && !keepSensorConfig) {
            for (ObjectNode sensor : ofRecorder("sensors", source)) {
                ObjectNode copy = null;
                for (ObjectNode s : ofRecorder("sensors", target)) if (s.path("sensorIndex").equals(sensor.path("sensorIndex"))) copy = s;
                if (copy == null) copy = table("sensors").addObject();
                copy.setAll(sensor);
                copy.put("recId", target);
            }
        }
        to.put("pendingChanges", true);
    }

    private static String rowKey(String table, ObjectNode row) {
        return switch (table) {
            case "configoptions" -> row.path("channelId").asText();
            case "sensorchannels" -> row.path("sensorIndex").asText() + "|" + row.path("channelIndex").asText();
            default -> row.path("id").asText();
        };
    }

    // ---------------------------------------------------------------- assignments

    private ObjectNode activeAssignment(String key, String value) {
        for (ObjectNode a : rows("recorderassignments")) {
            if (a.path("active").asBoolean(true) && a.path(key).asText().equals(value)) return a;
        }
        return null;
    }

    /** Installs the recorder at the site; an earlier installation of either ends. */
    private ObjectNode assign(ObjectNode rec, ObjectNode site) {
        String recId = rec.path("id").asText(), siteId = site.path("id").asText();
        ObjectNode current = activeAssignment("recId", recId);
        if (current != null && current.path("siteId").asText().equals(siteId)) return current.deepCopy();
        unassign(recId);
        ObjectNode previous = activeAssignment("siteId", siteId);
        if (previous != null) unassign(previous.path("recId").asText());
        ObjectNode a = table("recorderassignments").addObject();
        a.put("id", nextId("recorderassignments"));
        a.put("recId", recId);
        a.put("siteId", site.path("id").asLong());
        a.put("assignedOn", now());
        a.put("assignedBy", db.path("info").path("assignedBy").asText("api"));
        a.put("active", true);
        rec.put("pendingChanges", true);
        return a.deepCopy();
    }

    private void unassign(String recId) {
        ObjectNode a = activeAssignment("recId", recId);
        if (a != null) {
            a.put("active", false);
            a.put("unassignedOn", now());
        }
        removeRows("channelassignments", c -> c.path("recId").asText().equals(recId));
    }

    private Object assignments(Request r, ObjectNode rec, String m) {
        String recId = rec.path("id").asText();
        if (m.equals("DELETE")) {
            if (activeAssignment("recId", recId) == null) throw new Reply(404, "Recorder " + recId + " is not installed");
            unassign(recId);
            rec.put("pendingChanges", true);
            return JSON.createObjectNode();
        }
        if (!m.equals("POST") && !m.equals("PUT")) throw new Reply(405, "Method not allowed");
        JsonNode body = r.json();
        ObjectNode site = find("sites", "id", body.path("siteId").asText());
        if (site == null) throw new Reply(400, "Site " + body.path("siteId").asText() + " not found");
        boolean auto = "true".equalsIgnoreCase(r.query().get("autoAssignChannels"));
        boolean preview = "true".equalsIgnoreCase(r.query().get("preview"));
        Map<String, String> channelToMeasurement = new LinkedHashMap<>();
        if (auto) {
            channelToMeasurement.putAll(autoMatch(recId, site.path("id").asText()));
        } else {
            for (JsonNode c : body.path("channelAssignments")) {
                String chnl = c.has("chnlId") ? c.path("chnlId").asText() : c.path("channelId").asText();
                String meas = c.has("measId") ? c.path("measId").asText() : c.path("measurementId").asText();
                ObjectNode measurement = find("measurements", "id", meas);
                if (measurement == null || !measurement.path("siteId").asText().equals(site.path("id").asText())) {
                    throw new Reply(400, "Measurement " + meas + " is not a measurement of site " + site.path("id").asText());
                }
                channelToMeasurement.put(chnl, meas);
            }
        }
        if (!preview) {
            assign(rec, site);
            for (Map.Entry<String, String> e : channelToMeasurement.entrySet()) {
                ObjectNode c = table("channelassignments").addObject();
                c.put("recId", recId);
                c.put("chnlId", parseInt(e.getKey()));
                c.put("measId", parseInt(e.getValue()));
                for (ObjectNode config : ofRecorder("configoptions", recId)) {
                    if (config.path("channelId").asText().equals(e.getKey())) config.put("measurementId", parseInt(e.getValue()));
                }
            }
        }
        ObjectNode v = JSON.createObjectNode();
        v.put("recId", recId);
        v.put("siteId", site.path("id").asLong());
        ArrayNode list = v.putArray("channelAssignments");
        channelToMeasurement.forEach((chnl, meas) -> {
            ObjectNode c = list.addObject();
            c.put("chnlId", parseInt(chnl));
            c.put("measId", parseInt(meas));
        });
        return v;
    }

    /** Pairs each enabled channel of the recorder with the site's raw measurement of the same name. */
    private Map<String, String> autoMatch(String recId, String siteId) {
        Map<String, String> pairs = new LinkedHashMap<>();
        Set<String> used = new LinkedHashSet<>();
        List<String[]> channels = new ArrayList<>();
        for (ObjectNode c : ofRecorder("channels", recId)) {
            if (c.path("enabled").asBoolean() && c.path("id").asInt() < 10000) {
                channels.add(new String[]{c.path("id").asText(), c.path("name").asText(), c.path("description").asText()});
            }
        }
        for (ObjectNode c : ofRecorder("sensorchannels", recId)) {
            if (c.path("enabled").asBoolean()) channels.add(new String[]{c.path("channelIndex").asText(), c.path("channelName").asText(), ""});
        }
        for (String[] c : channels) {
            for (ObjectNode meas : rows("measurements")) {
                String id = meas.path("id").asText();
                if (!meas.path("siteId").asText().equals(siteId) || used.contains(id) || meas.path("isVirtual").asBoolean()) continue;
                String name = meas.path("name").asText();
                if (name.equalsIgnoreCase(c[1]) || name.equalsIgnoreCase(c[2])) {
                    pairs.put(c[0], id);
                    used.add(id);
                    break;
                }
            }
        }
        return pairs;
    }

    private List<ObjectNode> assignmentsOfMeasurement(String measId) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode c : rows("channelassignments")) if (c.path("measId").asText().equals(measId)) list.add(c);
        return list;
    }

    // ---------------------------------------------------------------- measurements and channels

    private JsonNode measurements(Request r, List<ObjectNode> measurements) {
        return list(r, measurements, (links, shown) -> {
            Set<String> includes = r.includes();
            if (includes.contains("measurementtypes")) {
                ObjectNode block = block(links, "measurementtypes", "id");
                for (ObjectNode meas : shown) {
                    ObjectNode type = find("measurementtypes", "id", meas.path("typeId").asText());
                    if (type != null) relate(block, meas.path("id").asText(), type.path("id").asText(), type);
                }
            }
            if (includes.contains("units")) {
                ObjectNode block = block(links, "units", "id");
                for (ObjectNode meas : shown) {
                    ObjectNode unit = find("units", "id", meas.path("unitId").asText());
                    if (unit != null) relate(block, meas.path("id").asText(), unit.path("id").asText(), unit);
                }
            }
            if (includes.contains("channels")) {
                ObjectNode block = block(links, "channels", "id");
                for (ObjectNode meas : shown) {
                    for (ObjectNode a : assignmentsOfMeasurement(meas.path("id").asText())) {
                        String recId = a.path("recId").asText(), chnl = a.path("chnlId").asText();
                        ObjectNode model = null;
                        for (ObjectNode c : ofRecorder("channels", recId)) if (c.path("id").asText().equals(chnl)) model = c.deepCopy();
                        if (model == null) {
                            model = JSON.createObjectNode();
                            model.put("id", a.path("chnlId").asInt());
                            model.put("recId", recId);
                        }
                        relate(block, meas.path("id").asText(), recId + "|" + chnl, model);
                    }
                }
            }
        });
    }

    /** Channels of a recorder with, where asked, the measurements assigned to them, keyed "channel|recorder". */
    private JsonNode recorderChannels(Request r, List<ObjectNode> channels, String channelKey) {
        return list(r, channels, (links, shown) -> {
            if (!r.includes().contains("measurements")) return;
            ObjectNode block = block(links, "measurements", channelKey, "recId");
            for (ObjectNode c : shown) relateMeasurements(block, c.path("recId").asText(), c.path(channelKey).asText(),
                    c.path(channelKey).asText() + "|" + c.path("recId").asText());
        });
    }

    private JsonNode sensorChannels(Request r, List<ObjectNode> channels, List<String> keys) {
        return list(r, channels, (links, shown) -> {
            if (!r.includes().contains("measurements")) return;
            ObjectNode block = block(links, "measurements", keys.toArray(new String[0]));
            for (ObjectNode c : shown) {
                StringBuilder key = new StringBuilder();
                for (String k : keys) key.append(key.length() == 0 ? "" : "|").append(c.path(k).asText());
                relateMeasurements(block, c.path("recId").asText(), c.path("channelIndex").asText(), key.toString());
            }
        });
    }

    private void relateMeasurements(ObjectNode block, String recId, String chnl, String key) {
        for (ObjectNode a : rows("channelassignments")) {
            if (a.path("recId").asText().equals(recId) && a.path("chnlId").asText().equals(chnl)) {
                ObjectNode meas = find("measurements", "id", a.path("measId").asText());
                if (meas != null) relate(block, key, meas.path("id").asText(), meas);
            }
        }
    }

    // ---------------------------------------------------------------- calls

    private ObjectNode startCall(ObjectNode site) {
        ObjectNode a = activeAssignment("siteId", site.path("id").asText());
        if (a == null) throw new Reply(400, "No recorder is installed at site " + site.path("id").asText());
        ObjectNode call = table("maintenancecalls").addObject();
        call.put("siteId", site.path("id").asLong());
        call.put("recId", a.path("recId").asText());
        call.put("requested", System.currentTimeMillis());
        ObjectNode status = JSON.createObjectNode();
        status.put("recId", a.path("recId").asText());
        status.put("status", 0);
        return status;
    }

    private static final String[] PHASES = {"Call queued", "Dialling recorder", "Connected to recorder",
            "Transferring data", "Call completed"};

    private ObjectNode latestCall(String key, String value) {
        ObjectNode latest = null;
        for (ObjectNode c : rows("maintenancecalls")) if (c.path(key).asText().equals(value)) latest = c;
        return latest;
    }

    private ObjectNode callState(ObjectNode site) {
        ObjectNode call = latestCall("siteId", site.path("id").asText());
        if (call == null) throw new Reply(404, "No maintenance call for site " + site.path("id").asText());
        long requested = call.path("requested").asLong();
        int phase = (int) Math.min(4, (System.currentTimeMillis() - requested) / CALL_PHASE_MILLIS);
        ObjectNode v = JSON.createObjectNode();
        v.set("recId", call.get("recId"));
        v.put("status", phase);
        ObjectNode rec = find("recorders", "id", call.path("recId").asText());
        long interval = rec == null ? 86400 : Math.max(60, rec.path("callInTime").asLong(86400));
        v.put("nextExpectedCall", format(requested + phase * CALL_PHASE_MILLIS + interval * 1000));
        ObjectNode log = v.putObject("progressLog");
        log.put("name", "Maintenance call");
        log.put("time", format(requested + phase * CALL_PHASE_MILLIS));
        log.put("source", "site " + site.path("id").asText());
        log.put("message", PHASES[phase]);
        return v;
    }

    /** Completes the maintenance calls whose time has come: the recorder reports and is programmed. */
    private void advanceCalls() {
        long now = System.currentTimeMillis();
        for (ObjectNode call : rows("maintenancecalls")) {
            long done = call.path("requested").asLong() + 4 * CALL_PHASE_MILLIS;
            if (call.path("completed").asBoolean() || now < done) continue;
            call.put("completed", true);
            ObjectNode rec = find("recorders", "id", call.path("recId").asText());
            if (rec == null) continue;
            rec.put("timeOfLastCall", format(done));
            if (rec.path("pendingChanges").asBoolean()) {
                rec.put("timeLastProgrammed", format(done));
                rec.put("pendingChanges", false);
            }
            if (rec.has("enableDormantMode")) rec.put("isDormant", rec.path("enableDormantMode").asBoolean());
            ObjectNode status = table("callstatus").addObject();
            status.put("siteId", call.path("siteId").asInt());
            status.put("recId", rec.path("id").asText());
            status.put("message", PHASES[4]);
            status.put("status", 1);
            status.put("updateTime", format(done));
        }
    }

    private ObjectNode callStatus(ObjectNode rec) {
        String recId = rec.path("id").asText();
        ObjectNode latest = null;
        for (ObjectNode s : rows("callstatus")) if (s.path("recId").asText().equals(recId)) latest = s;
        ObjectNode call = latestCall("recId", recId);
        if (call != null && !call.path("completed").asBoolean()) {
            // A call under way is reported with its progress and the time it started.
            ObjectNode v = JSON.createObjectNode();
            v.put("siteId", call.path("siteId").asInt());
            v.put("recId", recId);
            int phase = (int) Math.min(3, (System.currentTimeMillis() - call.path("requested").asLong()) / CALL_PHASE_MILLIS);
            v.put("message", PHASES[phase]);
            v.put("status", 0);
            v.put("updateTime", format(call.path("requested").asLong()));
            return v;
        }
        if (latest != null) return latest.deepCopy();
        if (!rec.hasNonNull("timeOfLastCall")) throw new Reply(404, "Recorder " + recId + " has not called");
        ObjectNode a = activeAssignment("recId", recId);
        ObjectNode v = JSON.createObjectNode();
        v.put("siteId", a == null ? 0 : a.path("siteId").asInt());
        v.put("recId", recId);
        v.put("message", PHASES[4]);
        v.put("status", 1);
        v.set("updateTime", rec.get("timeOfLastCall"));
        return v;
    }

    // ---------------------------------------------------------------- site documents

    private Object siteDocuments(Request r, List<String> p, String m) {
        int n = p.size();
        if (n == 1 && m.equals("GET")) return list(r, rows("sitedocuments"), null);
        String globalId = p.get(1);
        ObjectNode doc = find("sitedocuments", "globalId", globalId);
        if (n == 2 && m.equals("PUT")) {
            JsonNode body = r.json();
            ObjectNode site = find("sites", "id", body.path("siteId").asText());
            if (site == null) throw new Reply(400, "Site " + body.path("siteId").asText() + " not found");
            if (doc == null) {
                doc = table("sitedocuments").addObject();
                doc.put("documentId", nextIdOf("sitedocuments", "documentId"));
                doc.put("globalId", globalId);
                doc.put("size", 0);
                doc.put("createdTime", now());
            }
            doc.put("siteId", site.path("id").asLong());
            for (String key : List.of("name", "contentType", "description")) {
                if (body.hasNonNull(key)) doc.set(key, body.get(key));
            }
            doc.put("modifiedTime", now());
            return doc.deepCopy();
        }
        if (doc == null) throw new Reply(404, "Site document " + globalId + " not found");
        if (n == 2 && m.equals("GET")) return doc.deepCopy();
        if (n == 2 && m.equals("DELETE")) {
            removeRows("sitedocuments", d -> d.path("globalId").asText().equals(globalId));
            documentData.remove(globalId);
            return JSON.createObjectNode();
        }
        if (n == 3 && p.get(2).equalsIgnoreCase("data")) {
            if (m.equals("PUT") || m.equals("POST")) {
                documentData.put(globalId, r.body());
                doc.put("size", r.body().length);
                if (r.contentType() != null && !doc.hasNonNull("contentType")) doc.put("contentType", r.contentType());
                doc.put("modifiedTime", now());
                return doc.deepCopy();
            }
            if (m.equals("GET")) {
                byte[] bytes = documentData.get(globalId);
                if (bytes == null) throw new Reply(404, "Site document " + globalId + " has no data");
                return new Bytes(doc.path("contentType").asText("application/octet-stream"), bytes);
            }
        }
        throw new Reply(404, "No resource at " + String.join("/", p));
    }

    // ---------------------------------------------------------------- alarms

    private JsonNode alarms(Request r) {
        List<ObjectNode> list = rows("alarms");
        String after = r.query().get("alarmsAfterId");
        if (after != null && !after.isBlank()) list.removeIf(a -> a.path("id").asLong() <= parseInt(after));
        return list(r, list, (links, shown) -> {
            if (!r.includes().contains("sites")) return;
            ObjectNode block = block(links, "sites", "siteId");
            for (ObjectNode alarm : shown) {
                ObjectNode site = find("sites", "id", alarm.path("siteId").asText());
                if (site != null) relate(block, alarm.path("siteId").asText(), site.path("id").asText(), siteView(site));
            }
        });
    }

    // ---------------------------------------------------------------- measurement chart page

    private static final String[] COLOURS = {"#1565C0", "#C62828", "#2E7D32", "#EF6C00", "#6A1B9A"};

    /**
     * index.html?siteId=&startDateTime=&endDateTime=&selectedMeasurementIds=[..]&visibleMeasurementIds=[..]&token=&url=:
     * the readings of the site's selected measurements in the time range, one line each for the visible
     * ones. With none selected it selects all of the site's measurements. It reports to the program
     * through window.UnityWebView and takes a new selection through Client.updateMeasurements.
     */
    private void chartPage(HttpExchange ex) throws IOException {
        Map<String, String> q = Web.query(ex);
        if (q.getOrDefault("token", "").isBlank()) {
            Web.text(ex, 401, "Authorization has been denied for this request.");
            return;
        }
        Instant start = time(q.getOrDefault("startDateTime", "")), end = time(q.getOrDefault("endDateTime", ""));
        if (start == null || end == null || !end.isAfter(start)) {
            Web.text(ex, 400, "startDateTime and endDateTime must be a time range");
            return;
        }
        String page;
        synchronized (this) {
            page = chart(q.getOrDefault("siteId", ""), start, end, ids(q.get("selectedMeasurementIds")), ids(q.get("visibleMeasurementIds")));
        }
        Web.html(ex, 200, page);
    }

    private static Set<String> ids(String list) {
        Set<String> set = new LinkedHashSet<>();
        for (String id : String.valueOf(list).replaceAll("[\\[\\]\\s]", "").split(",")) if (!id.isEmpty() && !id.equals("null")) set.add(id);
        return set;
    }

    private String chart(String siteId, Instant start, Instant end, Set<String> selected, Set<String> visible) {
        List<ObjectNode> site = new ArrayList<>();
        for (ObjectNode meas : rows("measurements")) if (meas.path("siteId").asText().equals(siteId)) site.add(meas);
        String initial = "null";
        if (selected.isEmpty()) {
            for (ObjectNode meas : site) selected.add(meas.path("id").asText());
            visible = selected;
            initial = "'" + selected.toString().replace(" ", "") + "'";
        }
        StringBuilder legend = new StringBuilder(), lines = new StringBuilder(), colours = new StringBuilder();
        Map<String, List<double[]>> series = new LinkedHashMap<>();
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i < site.size(); i++) {
            String id = site.get(i).path("id").asText();
            if (!selected.contains(id)) continue;
            List<double[]> readings = readings(id, start, end);
            if (visible.contains(id)) series.put(COLOURS[i % COLOURS.length], readings);
            for (double[] r : visible.contains(id) ? readings : List.<double[]>of()) {
                min = Math.min(min, r[1]);
                max = Math.max(max, r[1]);
            }
            ObjectNode unit = find("units", "id", site.get(i).path("unitId").asText());
            legend.append("<span style='color:").append(COLOURS[i % COLOURS.length]).append("'>&#9632; ")
                    .append(Web.escapeHtml(site.get(i).path("name").asText())).append(unit == null ? "" : " (" + Web.escapeHtml(unit.path("shortName").asText()) + ")")
                    .append(readings.isEmpty() ? " &ndash; no readings" : " &ndash; " + readings.size() + " readings").append("</span> ");
            colours.append("u.setMeasurementColour(").append(id).append(",'").append(COLOURS[i % COLOURS.length]).append("');");
        }
        if (max - min < 1) {
            min -= 1;
            max += 1;
        }
        double w = 1000, h = 440, left = 60, top = 10, span = end.toEpochMilli() - start.toEpochMilli();
        for (Map.Entry<String, List<double[]>> s : series.entrySet()) {
            lines.append("<polyline fill='none' stroke-width='2' stroke='").append(s.getKey()).append("' points='");
            for (double[] r : s.getValue()) {
                lines.append(Math.round(left + (r[0] - start.toEpochMilli()) / span * (w - left))).append(',')
                        .append(Math.round(top + (max - r[1]) / (max - min) * (h - top))).append(' ');
            }
            lines.append("'/>");
        }
        DateTimeFormatter label = DateTimeFormatter.ofPattern("d MMM HH:mm").withZone(ZoneId.systemDefault());
        for (int t = 0; t <= 4; t++) {
            double y = top + t * (h - top) / 4, x = left + t * (w - left) / 4;
            lines.append("<line x1='").append(left).append("' x2='").append(w).append("' y1='").append(y).append("' y2='").append(y).append("' stroke='#DDD'/>")
                    .append(String.format("<text x='%.0f' y='%.0f' text-anchor='end' font-size='12'>%.1f</text>", left - 4, y + 4, max - t * (max - min) / 4))
                    .append(String.format("<text x='%.0f' y='%.0f' text-anchor='middle' font-size='12'>%s</text>", Math.min(x, w - 40), h + 20,
                            label.format(start.plusMillis((long) (t * span / 4)))));
        }
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>Measurements</title></head>"
                + "<body style='font-family:sans-serif;margin:16px'><div id='legend'>" + legend + "</div>"
                + "<svg viewBox='0 0 1000 470' width='100%'>" + lines + "</svg><script>"
                + "var Client = {updateMeasurements: function (selected, visible) {"
                + " location.replace(location.href.replace(/selectedMeasurementIds=[^&]*/, 'selectedMeasurementIds=' + JSON.stringify(selected))"
                + ".replace(/visibleMeasurementIds=[^&]*/, 'visibleMeasurementIds=' + JSON.stringify(visible)));}};"
                + "(function report() { var u = window.UnityWebView; if (!u) { setTimeout(report, 50); return; }"
                + " u.setWebVersion('1.0'); var initial = " + initial + "; if (initial) u.setInitialMeasurementIds(initial);"
                + colours + " u.onPageLoaded(); })();</script></body></html>";
    }

    /** The readings [epoch millis, value] a measurement's recorder channel logged in the range. */
    private List<double[]> readings(String measId, Instant start, Instant end) {
        List<double[]> readings = new ArrayList<>();
        ObjectNode logging = find("logging", "measurementId", measId);
        if (logging == null || assignmentsOfMeasurement(measId).isEmpty()) return readings;
        long step = logging.path("intervalMinutes").asLong(15) * 60_000L;
        step = Math.max(step, (end.toEpochMilli() - start.toEpochMilli()) / 2000 / step * step);
        JsonNode hourly = logging.path("hourly");
        for (long t = (start.toEpochMilli() + step - 1) / step * step; t <= end.toEpochMilli(); t += step) {
            double hour = (t % 86_400_000L) / 3_600_000.0;
            int h = (int) hour;
            double a = hourly.path(h).asDouble(), b = hourly.path((h + 1) % 24).asDouble();
            readings.add(new double[]{t, a + (b - a) * (hour - h)});
        }
        return readings;
    }

    // ---------------------------------------------------------------- list replies

    private interface Linker {
        void link(ObjectNode linked, List<ObjectNode> shown);
    }

    /** Filters (by the query parameters), sorts and pages the rows; replies with the array or, when asked, the include format. */
    private JsonNode list(Request r, List<ObjectNode> rows, Linker linker) {
        List<ObjectNode> matches = filter(rows, r.query());
        String sortBy = r.query().get("sortBy");
        if (sortBy != null && !sortBy.isBlank()) {
            Comparator<ObjectNode> order = null;
            for (String key : sortBy.split(",")) {
                boolean desc = key.startsWith("-");
                String field = key.replaceFirst("^[-+]", "").trim();
                Comparator<ObjectNode> c = (a, b) -> compare(field(a, field), field(b, field));
                if (desc) c = c.reversed();
                order = order == null ? c : order.thenComparing(c);
            }
            matches.sort(order);
        }
        int total = matches.size();
        int pageSize = parseInt(r.query().getOrDefault("pageSize", "0"));
        int page = parseInt(r.query().getOrDefault("page", "0"));
        List<ObjectNode> shown = matches;
        if (pageSize > 0) {
            int from = Math.min(total, Math.max(page, 0) * pageSize);
            shown = matches.subList(from, Math.min(total, from + pageSize));
        }
        ArrayNode data = JSON.createArrayNode();
        for (ObjectNode row : shown) data.add(row.deepCopy());
        if (!r.include()) return data;
        ObjectNode v = JSON.createObjectNode();
        v.set("data", data);
        ObjectNode linked = v.putObject("linked");
        if (linker != null) linker.link(linked, shown);
        ObjectNode paging = v.putObject("paging");
        paging.put("totalCount", total);
        paging.put("pageSize", pageSize > 0 ? pageSize : total);
        paging.put("pageCount", pageSize > 0 ? (total + pageSize - 1) / pageSize : 1);
        return v;
    }

    private static ObjectNode block(ObjectNode linked, String name, String... relationKeys) {
        ObjectNode block = linked.putObject(name);
        ArrayNode keys = block.putArray("relationKeys");
        for (String k : relationKeys) keys.add(k);
        block.putObject("relations");
        block.putObject("models");
        return block;
    }

    private static void relate(ObjectNode block, String relationKey, String modelKey, ObjectNode model) {
        ObjectNode relations = (ObjectNode) block.get("relations");
        if (!relations.has(relationKey)) relations.putArray(relationKey);
        ArrayNode ids = (ArrayNode) relations.get(relationKey);
        for (JsonNode id : ids) if (id.asText().equals(modelKey)) return;
        ids.add(modelKey);
        ((ObjectNode) block.get("models")).set(modelKey, model.deepCopy());
    }

    /** Applies filters such as name=X, type=0, name[eq]=GIS or modifiedTime[gte]=<date>; empty values filter nothing. */
    private static List<ObjectNode> filter(List<ObjectNode> rows, Map<String, String> query) {
        List<ObjectNode> list = new ArrayList<>(rows);
        for (Map.Entry<String, String> e : query.entrySet()) {
            String key = e.getKey(), value = e.getValue();
            String op = "eq";
            int bracket = key.indexOf('[');
            if (bracket > 0 && key.endsWith("]")) {
                op = key.substring(bracket + 1, key.length() - 1).toLowerCase();
                key = key.substring(0, bracket);
            }
            if (NOT_FILTERS.contains(key.toLowerCase()) || value.isEmpty()) continue;
            String field = key, operator = op;
            list.removeIf(row -> {
                int c = compare(field(row, field), value);
                return !switch (operator) {
                    case "ne" -> c != 0;
                    case "gt" -> c > 0;
                    case "gte" -> c >= 0;
                    case "lt" -> c < 0;
                    case "lte" -> c <= 0;
                    case "like" -> field(row, field).asText().toLowerCase().contains(value.toLowerCase());
                    default -> c == 0;
                };
            });
        }
        return list;
    }

    private static JsonNode field(ObjectNode row, String name) {
        for (Iterator<String> it = row.fieldNames(); it.hasNext(); ) {
            String f = it.next();
            if (f.equalsIgnoreCase(name)) return row.get(f);
        }
        return com.fasterxml.jackson.databind.node.MissingNode.getInstance();
    }

    private static int compare(JsonNode a, JsonNode b) {
        return compare(a, b.isMissingNode() || b.isNull() ? null : b.asText());
    }

    /** Compares as numbers, as times or else as text ignoring case; missing values sort first. */
    private static int compare(JsonNode actual, String value) {
        boolean missing = actual == null || actual.isMissingNode() || actual.isNull();
        if (missing || value == null) return missing && value == null ? 0 : missing ? -1 : 1;
        String text = actual.asText();
        try {
            return Double.compare(Double.parseDouble(text), Double.parseDouble(value));
        } catch (NumberFormatException ignored) {
            // not numbers
        }
        Instant t1 = time(text), t2 = time(value);
        if (t1 != null && t2 != null) return t1.compareTo(t2);
        return text.compareToIgnoreCase(value);
    }

    private static Instant time(String text) {
        for (DateTimeFormatter f : List.of(DateTimeFormatter.ISO_OFFSET_DATE_TIME, DATE,
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"))) {
            try {
                return OffsetDateTime.parse(text, f).toInstant();
            } catch (RuntimeException ignored) {
                // try the next form
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- kept data helpers

    private ArrayNode table(String name) {
        if (!db.path(name).isArray()) db.putArray(name);
        return (ArrayNode) db.get(name);
    }

    private List<ObjectNode> rows(String name) {
        List<ObjectNode> list = new ArrayList<>();
        for (JsonNode n : table(name)) list.add((ObjectNode) n);
        return list;
    }

    private void removeRows(String table, java.util.function.Predicate<JsonNode> which) {
        for (Iterator<JsonNode> it = table(table).elements(); it.hasNext(); ) {
            if (which.test(it.next())) it.remove();
        }
    }

    private ObjectNode find(String table, String key, String value) {
        for (ObjectNode row : rows(table)) if (row.path(key).asText().equals(value)) return row;
        return null;
    }

    private long nextId(String table) {
        return nextIdOf(table, "id");
    }

    private long nextIdOf(String table, String key) {
        long max = 0;
        for (ObjectNode row : rows(table)) max = Math.max(max, row.path(key).asLong());
        return max + 1;
    }

    private static void copyKnown(ObjectNode from, ObjectNode to, Set<String> keys) {
        from.fields().forEachRemaining(e -> {
            if (keys.contains(e.getKey()) && !e.getValue().isNull()) to.set(e.getKey(), e.getValue());
        });
    }

    private static Set<String> texts(JsonNode array) {
        Set<String> set = new LinkedHashSet<>();
        for (JsonNode n : array) set.add(n.asText());
        return set;
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String format(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC));
    }

    private static String now() {
        return format(System.currentTimeMillis());
    }
}
