/*
 * Serves each POST by reading the form (URL-encoded, or multipart with at most one file part
 * kept), parsing the data field as lenient JSON, then, while holding this object's lock, resolving
 * the token to a session (except for the authentication call) and dispatching the operation path
 * through one switch in call. Handlers read and change the JSON tables in db in place, assign new
 * ids as one more than the largest id in the table, and return deep copies so the kept records are
 * not handed out. A Fault becomes an envelope with its status and message, answered over HTTP 404
 * for downloads and unknown services with status 1 and 200 otherwise; a Download is written as raw
 * bytes; anything else is wrapped in an envelope with status 0. Issued tokens live in sessions
 * until they expire, and attachment contents are held apart from their records in attachmentBytes
 * under the attachment's Id.
 */
package standin;

// Stand-in for the asset-management API server that the program reaches at the global parameter
// CITYWORKS_API_URL (client: com.welvavex.cityworks.api, callers: unity/cityworks/**). It serves
// POST <prefix>services/<Area>/<Svc>/<Op> with the form fields data (JSON) and token (multipart for
// attachment uploads) and replies in the {Status, Message, ErrorMessages, WarningMessages,
// SuccessMessages, Value} envelope. Only the operations the program calls are served; every reply
// is computed from the records kept in memory, loaded from <seedDir>/cityworks.json and changed by
// the create, update, add and delete calls, and from the asset features of the back end's map
// layers (Store). The licence checks always refuse.

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CityworksStandIn implements HttpHandler {

    /** The client writes some data by hand with trailing commas, unquoted keys or single quotes. */
    private static final ObjectMapper JSON = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_TRAILING_COMMA, JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES,
                    JsonReadFeature.ALLOW_SINGLE_QUOTES)
            .build();

    /** ActivityLink activity types by code; the client sends either the code or the name. */
    private static final List<String> ACTIVITY_TYPES =
            List.of("Null", "Case", "Inspection", "ServiceRequest", "WorkOrder", "WIPCase");

    /** Comment activity types (CommentActivityType codes) of the three activities. */
    private static final String COMMENT_REQUEST = "1", COMMENT_WORKORDER = "2", COMMENT_INSPECTION = "8";

    private final String prefix;
    private final ObjectNode db;
    /** The back end's storage, whose map layers hold the asset features. */
    private final Store store;
    private final long tokenMillis;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, byte[]> attachmentBytes = new HashMap<>();

    private record Session(long employeeSid, String loginName, long expires) {
    }

    /** A reply with a Status other than 0. */
    private static final class Fault extends RuntimeException {
        final int status;

        Fault(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private CityworksStandIn(String prefix, ObjectNode db, Store store) {
        this.prefix = prefix;
        this.db = db;
        this.store = store;
        this.tokenMillis = Long.getLong("standin.cityworks.tokenSeconds", 3600L) * 1000L;
        // Seeded attachment contents move out of the records into the byte store.
        for (ObjectNode a : rows("attachments")) {
            JsonNode content = a.remove("Content");
            if (content != null) {
                byte[] bytes = content.asText().getBytes(StandardCharsets.UTF_8);
                attachmentBytes.put(a.path("Id").asLong(), bytes);
            }
        }
    }

    static HttpContext register(HttpServer server, String prefix, Path seedDir, Store store) {
        try {
            ObjectNode seed = (ObjectNode) JSON.readTree(seedDir.resolve("cityworks.json").toFile());
            return server.createContext(prefix, new CityworksStandIn(prefix, seed, store));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------- transport

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String op = path.startsWith(prefix + "services/") ? path.substring((prefix + "services/").length()) : "";
            Map<String, String> form = new HashMap<>();
            Part file = readForm(exchange, form);
            ObjectNode data;
            try {
                data = form.containsKey("data") && !form.get("data").isBlank()
                        ? (ObjectNode) JSON.readTree(form.get("data")) : JSON.createObjectNode();
            } catch (IOException e) {
                reply(exchange, 200, envelope(1, "The data field is not JSON: " + e.getMessage(), null));
                return;
            }
            Object value;
            synchronized (this) {
                try {
                    Session session = null;
                    if (!op.equals("General/Authentication/AuthenticateGisToken")) {
                        session = session(form.get("token"));
                    }
                    value = call(op, data, session, file, exchange);
                } catch (Fault f) {
                    // Downloads are judged by the HTTP status; unknown services are not found either.
                    boolean notFound = op.contains("/Download") || f.getMessage().startsWith("Unknown service");
                    int http = f.status == 1 && notFound ? 404 : 200;
                    reply(exchange, http, envelope(f.status, f.getMessage(), null));
                    return;
                }
            }
            if (value instanceof Download d) {
                exchange.getResponseHeaders().set("Content-Type", d.contentType);
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + d.name + "\"");
                exchange.sendResponseHeaders(200, d.bytes.length);
                exchange.getResponseBody().write(d.bytes);
            } else {
                reply(exchange, 200, envelope(0, null, (JsonNode) value));
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, envelope(1, String.valueOf(e), null));
        } finally {
            exchange.close();
        }
    }

    private record Download(String name, String contentType, byte[] bytes) {
    }

    private record Part(String name, String fileName, String contentType, byte[] bytes) {
    }

    private static ObjectNode envelope(int status, String message, JsonNode value) {
        ObjectNode env = JSON.createObjectNode();
        env.put("Status", status);
        env.put("Message", message);
        ArrayNode errors = env.putArray("ErrorMessages");
        if (status != 0) {
            ObjectNode m = errors.addObject();
            m.put("MessageType", 1);
            m.put("Code", status);
            m.put("Name", status == 3 ? "InvalidToken" : "Error");
            m.put("DisplayText", message);
        }
        env.putArray("WarningMessages");
        env.putArray("SuccessMessages");
        env.set("Value", value);
        return env;
    }

    private static void reply(HttpExchange exchange, int http, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(http, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Fills form with the text fields and returns the file part of a multipart upload, if any. */
    private static Part readForm(HttpExchange exchange, Map<String, String> form) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!type.toLowerCase().startsWith("multipart/")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String val = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                form.put(key, val);
            }
            return null;
        }
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) return null;
        byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Part file = null;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            Matcher ct = Pattern.compile("(?im)^content-type:\\s*(.+)$").matcher(headers);
            if (fileName != null) {
                file = new Part(name, fileName, ct.find() ? ct.group(1).trim() : "application/octet-stream", content);
            } else if (name != null) {
                form.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return file;
    }

    private static String headerParam(String headers, String param) {
        Matcher m = Pattern.compile("(?i);\\s*" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- tokens

    private ObjectNode authenticateGisToken(ObjectNode d) {
        String login = d.path("LoginName").asText("");
        ObjectNode employee = rows("employees").stream()
                .filter(e -> e.path("LoginName").asText().equalsIgnoreCase(login)
                        && e.path("IsActive").asBoolean(true))
                .findFirst().orElse(null);
        if (employee == null || d.path("GisToken").asText("").isBlank()) {
            throw new Fault(2, "Unknown login name or missing GIS token");
        }
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> s.expires <= now);
        ObjectNode payload = JSON.createObjectNode();
        payload.put("EmployeeSid", employee.path("EmployeeSid").asLong());
        payload.put("Expires", now + tokenMillis);
        payload.put("IssuedTime", now);
        payload.put("LoginName", employee.path("LoginName").asText());
        payload.put("Token", UUID.randomUUID().toString());
        String token;
        try {
            token = Base64.getEncoder().encodeToString(JSON.writeValueAsBytes(payload));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sessions.put(token, new Session(employee.path("EmployeeSid").asLong(), employee.path("LoginName").asText(),
                now + tokenMillis));
        ObjectNode v = JSON.createObjectNode();
        v.put("Token", token);
        return v;
    }

    private Session session(String token) {
        Session s = token == null ? null : sessions.get(token);
        if (s == null || s.expires <= System.currentTimeMillis()) {
            if (s != null) sessions.remove(token);
            throw new Fault(3, "Invalid or expired token");
        }
        return s;
    }

    // ---------------------------------------------------------------- operations

    private Object call(String op, ObjectNode d, Session s, Part file, HttpExchange exchange) {
        switch (op) {
            case "General/Authentication/AuthenticateGisToken": return authenticateGisToken(d);
            // Licence checks: the stand-in never grants a licence.
            case "General/Authorization/LicensedServicesCheck": {
                ObjectNode v = JSON.createObjectNode();
                for (JsonNode service : d.path("Services")) v.put(service.asText(), false);
                return v;
            }
            case "General/Authorization/LicensedFeatureCheck": return BooleanNode.FALSE;
            case "General/Query/Query":
                return query(d.path("QueryValue").asText(), d.path("Variables"), d);
            case "General/Query/RunById": {
                ObjectNode q = one("savedQueries", "Id", d.path("QueryId").asText(), "Saved query");
                return query(q.path("Query").asText(), JSON.createObjectNode(), d);
            }
            case "General/Query/SavedQueries": return savedQueries(d, s);
            case "General/ActivityLink/ByActivitySids": return activityLinks(d.path("ActivitySids"), d.path("ActivityType"));
            case "Ams/Designer/Preferences": return copyOf(rows("designerPreferences"));
            case "Ams/Entity/Groups": return copyOf(rows("entityGroups"));
            case "Ams/Entity/Types": return select("entityTypes", "Module", texts(d.path("EntityGroups")));
            case "Ams/Entity/AllAliases": return copyOf(rows("assetAliases"));
            case "Ams/Entity/PwEntities": return pwEntities(d.path("Codes"));
            case "Ams/Entity/Configuration": {
                Set<String> types = texts(d.path("EntityTypes"));
                if (d.hasNonNull("EntityType")) types.add(d.get("EntityType").asText());
                return types.isEmpty() ? copyOf(rows("entityConfigurations")) : select("entityConfigurations", "EntityType", types);
            }
            case "Ams/Codes/ByCodeType": {
                ObjectNode v = JSON.createObjectNode();
                for (String type : texts(d.path("CodeTypes"))) {
                    JsonNode codes = db.path("codes").path(type);
                    v.set(type, codes.isArray() ? codes.deepCopy() : JSON.createArrayNode());
                }
                return v;
            }
            case "Ams/Crew/ByEmployee": {
                ArrayNode v = JSON.createArrayNode();
                String sid = d.path("EmployeeSid").asText();
                for (ObjectNode crew : rows("crews")) {
                    if (texts(crew.path("EmployeeSids")).contains(sid)) v.add(crew.path("CrewId").asInt());
                }
                return v;
            }
            case "Ams/Crew/ByIds": return select("crews", "CrewId", texts(d.path("CrewIds")));
            case "Ams/Crew/Employees": return crewMembers(d, "EmployeeSids", "employees", "EmployeeSid");
            case "Ams/Crew/Equipment": return crewMembers(d, "EquipmentSids", "equipment", "EquipmentSid");
            case "Ams/Crew/Material": return crewMembers(d, "MaterialSids", "materials", "MaterialSid");
            case "Ams/Employee/ByIds": return select("employees", "EmployeeSid", texts(d.path("EmployeeSids")));
            case "Ams/Equipment/ByIds": return select("equipment", "EquipmentSid", texts(d.path("EquipmentSids")));
            case "Ams/Material/ByIds": return select("materials", "MaterialSid", texts(d.path("MaterialSids")));
            case "Ams/Comment/ByActivityIds": return commentsByActivity(d);
            case "Ams/Comment/Add":
                return addComment(d.path("ActivityType").asText(), d.path("ActivityId").asText(null),
                        d.path("ActivitySid").asLong(0), d.path("Comments").asText(""), d.path("IsPublic").asBoolean(true), s);

            case "Ams/Inspection/Statuses": return statusList("Inspection", "statuses");
            case "Ams/Inspection/Priorities": return statusList("Inspection", "priorities");
            case "Ams/Inspection/ByIds": return select("inspections", "InspectionId", texts(d.path("InspectionIds")));
            case "Ams/Inspection/Create": return createInspection(d, s, null, null);
            case "Ams/Inspection/CreateFromParent": {
                ObjectNode parent = one("inspections", "InspectionId", d.path("ParentInspectionId").asText(), "Parent inspection");
                return createInspection(d, s, parent, "Inspection");
            }
            case "Ams/Inspection/CreateFromWorkOrder": return createInspection(d, s, workOrder(d), "WorkOrder");
            case "Ams/Inspection/CreateFromServiceRequest": {
                ObjectNode parent = one("serviceRequests", "RequestId", d.path("RequestId").asText(), "Service request");
                return createInspection(d, s, parent, "ServiceRequest");
            }
            case "Ams/Inspection/Update": return updateInspection(d);
            case "Ams/Inspection/Answers": return select("inspectionAnswers", "InspectionId", texts(d.path("InspectionIds")));
            case "Ams/Inspection/AddEntity": {
                ObjectNode insp = one("inspections", "InspectionId", d.path("InspectionId").asText(), "Inspection");
                insp.set("EntityType", d.get("EntityType"));
                insp.set("EntityUid", d.get("EntityUid"));
                return insp.deepCopy();
            }
            case "Ams/InspectionTemplate/Templates": return inspectionTemplates(d);
            case "Ams/InspectionTemplate/EntityTypes": {
                Set<String> ids = texts(d.path("InspTemplateIds"));
                return ids.isEmpty() ? copyOf(rows("inspectionTemplateEntities")) : select("inspectionTemplateEntities", "InspTemplateId", ids);
            }
            case "Ams/InspectionTemplate/QA": return select("inspectionTemplateQA", "InspTemplateId", texts(d.path("InspTemplateIds")));

            case "Ams/Attachments/InspectionAttachments": return attachments("Inspection", "InspectionId", d.path("InspectionIds"));
            case "Ams/Attachments/WorkOrderAttachments": return attachments("WorkOrder", "WorkOrderId", d.path("WorkOrderIds"));
            case "Ams/Attachments/RequestAttachments": return attachments("Request", "RequestId", d.path("RequestIds"));
            case "Ams/Attachments/AddInspectionAttachment": {
                ObjectNode insp = one("inspections", "InspectionId", d.path("InspectionId").asText(), "Inspection");
                return addAttachment("Inspection", file, s, a -> a.set("InspectionId", insp.get("InspectionId")));
            }
            case "Ams/Attachments/AddWorkOrderAttachment": {
                ObjectNode wo = workOrder(d);
                return addAttachment("WorkOrder", file, s, a -> {
                    a.set("WorkOrderId", wo.get("WorkOrderId"));
                    a.set("WorkOrderSid", wo.get("WorkOrderSid"));
                });
            }
            case "Ams/Attachments/AddRequestAttachment": {
                ObjectNode sr = one("serviceRequests", "RequestId", d.path("RequestId").asText(), "Service request");
                return addAttachment("Request", file, s, a -> a.set("RequestId", sr.get("RequestId")));
            }
            case "Ams/Attachments/DeleteInspectionAttachments": return deleteAttachments("Inspection", d);
            case "Ams/Attachments/DeleteWorkOrderAttachments": return deleteAttachments("WorkOrder", d);
            case "Ams/Attachments/DeleteRequestAttachments": return deleteAttachments("Request", d);
            case "Ams/Attachments/DownloadInspectionAttachment": return download("Inspection", d);
            case "Ams/Attachments/DownloadWorkOrderAttachment": return download("WorkOrder", d);
            case "Ams/Attachments/DownloadRequestAttachment": return download("Request", d);

            case "Ams/LaborCost/AddInspectionCosts": {
                ObjectNode insp = one("inspections", "InspectionId", d.path("InspectionId").asText(), "Inspection");
                return addLaborCosts(d, c -> c.set("InspectionId", insp.get("InspectionId")), "StartDate", "FinishDate");
            }
            case "Ams/LaborCost/AddWorkOrderCosts": {
                ObjectNode wo = workOrder(d);
                return addLaborCosts(d, c -> workOrderKeys(c, wo), "StartDate", "FinishDate");
            }
            case "Ams/LaborCost/AddRequestCosts": {
                ObjectNode sr = one("serviceRequests", "RequestId", d.path("RequestId").asText(), "Service request");
                return addLaborCosts(d, c -> c.set("RequestId", sr.get("RequestId")), "StartTime", "FinishTime");
            }
            case "Ams/LaborCost/InspectionCostsByInspection": return select("laborCosts", "InspectionId", texts(d.path("InspectionIds")));
            case "Ams/LaborCost/WorkOrderCostsByWorkOrder": return select("laborCosts", "WorkOrderId", texts(d.path("WorkOrderIds")));
            case "Ams/LaborCost/RequestCostsByRequest": return select("laborCosts", "RequestId", texts(d.path("RequestIds")));
            case "Ams/LaborCost/DeleteInspectionCosts":
                return deleteRows("laborCosts", "LaborCostId", d.path("LaborCostIds"), "InspectionId");
            case "Ams/LaborCost/DeleteWorkOrderCosts":
                return deleteRows("laborCosts", "LaborCostId", d.path("LaborCostIds"), "WorkOrderSid");
            case "Ams/LaborCost/DeleteRequestCosts":
                return deleteRows("laborCosts", "LaborCostId", d.path("LaborCostIds"), "RequestId");
            case "Ams/EquipmentCost/AddInspectionCosts": {
                ObjectNode insp = one("inspections", "InspectionId", d.path("InspectionId").asText(), "Inspection");
                return addEquipmentCosts(d, c -> c.set("InspectionId", insp.get("InspectionId")));
            }
            case "Ams/EquipmentCost/AddWorkOrderCosts": {
                ObjectNode wo = workOrder(d);
                return addEquipmentCosts(d, c -> workOrderKeys(c, wo));
            }
            case "Ams/EquipmentCost/InspectionCostsByInspection": return select("equipmentCosts", "InspectionId", texts(d.path("InspectionIds")));
            case "Ams/EquipmentCost/WorkOrderCostsByWorkOrder": return select("equipmentCosts", "WorkOrderId", texts(d.path("WorkOrderIds")));
            case "Ams/EquipmentCost/DeleteInspectionCosts":
                return deleteRows("equipmentCosts", "EquipmentCostId", d.path("EquipmentCostIds"), "InspectionId");
            case "Ams/EquipmentCost/DeleteWorkOrderCosts":
                return deleteRows("equipmentCosts", "EquipmentCostId", d.path("EquipmentCostIds"), "WorkOrderSid");
            case "Ams/MaterialCost/AddWorkOrderCosts": return addMaterialCosts(d, workOrder(d));
            case "Ams/MaterialCost/WorkOrderCostsByWorkOrder": return select("materialCosts", "WorkOrderId", texts(d.path("WorkOrderIds")));
            case "Ams/MaterialCost/DeleteWorkOrderCosts":
                return deleteRows("materialCosts", "MaterialCostId", d.path("MaterialCostIds"), "WorkOrderSid");

            case "Ams/WorkOrderTemplate/TemplateNames": {
                Set<String> entityTypes = texts(d.path("EntityTypes"));
                String category = d.path("Category").asText("");
                ArrayNode v = JSON.createArrayNode();
                for (ObjectNode t : rows("woTemplates")) {
                    if ((entityTypes.isEmpty() || entityTypes.contains(t.path("ApplyToEntity").asText()))
                            && (category.isEmpty() || category.equalsIgnoreCase(t.path("WOCategory").asText()))) {
                        v.add(t.deepCopy());
                    }
                }
                return v;
            }
            case "Ams/WorkOrderTemplate/ByIds": return select("woTemplates", "WOTemplateId", texts(d.path("WOTemplateIds")));
            case "Ams/WorkOrder/Statuses": return statusList("WorkOrder", "statuses");
            case "Ams/WorkOrder/Priorities": return statusList("WorkOrder", "priorities");
            case "Ams/WorkOrder/ByIds": return select("workOrders", "WorkOrderId", texts(d.path("WorkOrderIds")));
            case "Ams/WorkOrder/Create": return list(createWorkOrder(d, s, null, null));
            case "Ams/WorkOrder/CreateFromParent": {
                ObjectNode parent = d.hasNonNull("ParentWorkOrderSid")
                        ? one("workOrders", "WorkOrderSid", d.get("ParentWorkOrderSid").asText(), "Parent work order")
                        : one("workOrders", "WorkOrderId", d.path("ParentWorkOrderId").asText(), "Parent work order");
                return list(createWorkOrder(d, s, parent, "WorkOrder"));
            }
            case "Ams/WorkOrder/CreateFromInspection": {
                ObjectNode parent = one("inspections", "InspectionId", d.path("InspectionId").asText(), "Inspection");
                return list(createWorkOrder(d, s, parent, "Inspection"));
            }
            case "Ams/WorkOrder/CreateFromServiceRequest": {
                ObjectNode parent = one("serviceRequests", "RequestId", d.path("RequestId").asText(), "Service request");
                return list(createWorkOrder(d, s, parent, "ServiceRequest"));
            }
            case "Ams/WorkOrder/Update": {
                ObjectNode wo = workOrder(d);
                merge(wo, d, Map.of("Address", "WOAddress", "ProjectedStartDate", "ProjStartDate",
                        "ProjectedFinishDate", "ProjFinishDate"), Set.of("WorkOrderId", "WorkOrderSid", "CustomFieldValues"));
                mergeCustomFieldValues(wo, d.path("CustomFieldValues"));
                return wo.deepCopy();
            }
            case "Ams/WorkOrder/CustomFieldCategories": return customFieldCategories("WORKORDER", d);
            case "Ams/WorkOrder/CustomFieldsByWorkOrderSids": {
                ObjectNode v = JSON.createObjectNode();
                for (ObjectNode wo : selectRows("workOrders", "WorkOrderSid", texts(d.path("WorkOrderSids")))) {
                    ArrayNode fields = customFields(wo, "WOCustFieldCatId");
                    for (JsonNode f : fields) workOrderKeys((ObjectNode) f, wo);
                    v.set(wo.path("WorkOrderSid").asText(), fields);
                }
                return v;
            }
            case "Ams/WorkOrder/Entities": {
                Set<String> sids = texts(d.path("WorkOrderSids"));
                Set<String> ids = texts(d.path("WorkOrderIds"));
                if (d.hasNonNull("WorkOrderId")) ids.add(d.get("WorkOrderId").asText());
                ArrayNode v = JSON.createArrayNode();
                for (ObjectNode e : rows("woEntities")) {
                    if (sids.contains(e.path("WorkOrderSid").asText()) || ids.contains(e.path("WorkOrderId").asText())) {
                        v.add(e.deepCopy());
                    }
                }
                return v;
            }
            case "Ams/WorkOrder/AddEntities": {
                ObjectNode wo = workOrder(d);
                ArrayNode v = JSON.createArrayNode();
                for (String uid : texts(d.path("EntityUids"))) {
                    if (findEntity(wo, d.path("EntityType").asText(), uid) != null) continue;
                    // The row is filled from the asset's feature; an asset not on its type's layer is not added.
                    ObjectNode feature = assetFeature(d.path("EntityType").asText(), uid);
                    if (feature == null) continue;
                    ObjectNode e = table("woEntities").addObject();
                    workOrderKeys(e, wo);
                    e.set("EntityType", d.get("EntityType"));
                    e.put("EntityUid", uid);
                    e.setAll(feature);
                    e.set("Facility_Id", d.get("Facility_Id"));
                    e.set("Level_Id", d.get("Level_Id"));
                    e.put("WorkCompleted", false);
                    v.add(e.deepCopy());
                }
                return v;
            }
            case "Ams/WorkOrder/UpdateEntity": {
                ObjectNode wo = workOrder(d);
                ObjectNode e = findEntity(wo, d.path("EntityType").asText(), d.path("EntityUid").asText());
                if (e == null) throw new Fault(1, "Entity not found on work order");
                if (d.hasNonNull("WorkComplete")) e.put("WorkCompleted", d.get("WorkComplete").asBoolean());
                if (d.hasNonNull("Facility_Id")) e.set("Facility_Id", d.get("Facility_Id"));
                if (d.hasNonNull("Level_Id")) e.set("Level_Id", d.get("Level_Id"));
                return e.deepCopy();
            }
            case "Ams/WorkOrder/RemoveEntities": {
                ObjectNode wo = workOrder(d);
                ArrayNode v = JSON.createArrayNode();
                for (String uid : texts(d.path("EntityUids"))) {
                    ObjectNode e = findEntity(wo, d.path("EntityType").asText(), uid);
                    if (e != null && remove(table("woEntities"), e)) v.add(uid);
                }
                return v;
            }
            case "Ams/WorkOrder/AddComments": {
                ObjectNode wo = workOrder(d);
                addComment(COMMENT_WORKORDER, wo.path("WorkOrderId").asText(), wo.path("WorkOrderSid").asLong(),
                        d.path("Comments").asText(""), true, s);
                return TextNode.valueOf(d.path("Comments").asText(""));
            }
            case "Ams/WorkOrder/InstructionsByWorkOrderIds": {
                ObjectNode v = JSON.createObjectNode();
                for (ObjectNode wo : selectRows("workOrders", "WorkOrderId", texts(d.path("WorkOrderIds")))) {
                    v.put(wo.path("WorkOrderId").asText(), wo.path("Instructions").asText(""));
                }
                return v;
            }
            case "Ams/Tasks/ByWorkOrder": return select("woTasks", "WorkOrderId", texts(d.path("WorkOrderIds")));
            case "Ams/Tasks/Templates": return select("taskTemplates", "TaskSid", texts(d.path("TaskSids")));
            case "Ams/Tasks/TaskCodes": return select("taskCodes", "TaskSid", texts(d.path("TaskSids")));
            case "Ams/Tasks/Update": {
                ObjectNode task = one("woTasks", "WOTaskId", d.path("WOTaskId").asText(), "Work order task");
                merge(task, d, Map.of("ActualFinishDate", "ActFinishDate", "ActualStartDate", "ActStartDate",
                        "ProjectedFinishDate", "ProjFinishDate", "ProjectedStartDate", "ProjStartDate",
                        "Rework", "IsRework", "SequenceId", "TaskSeqId"), Set.of("WOTaskId", "Resequence"));
                if (d.hasNonNull("AssignedTo")) {
                    ObjectNode emp = find("employees", "EmployeeSid", d.get("AssignedTo").asText());
                    task.put("AssignedToName", emp == null ? null : emp.path("FullName").asText());
                }
                return task.deepCopy();
            }

            case "Ams/ServiceRequest/Statuses": return statusList("ServiceRequest", "statuses");
            case "Ams/ServiceRequest/Priorities": return statusList("ServiceRequest", "priorities");
            case "Ams/ServiceRequest/ByIds": return select("serviceRequests", "RequestId", texts(d.path("RequestIds")));
            case "Ams/ServiceRequest/CustomFieldCategories": return customFieldCategories("REQUEST", d);
            case "Ams/ServiceRequest/CustomFields": {
                ObjectNode v = JSON.createObjectNode();
                for (ObjectNode sr : selectRows("serviceRequests", "RequestId", texts(d.path("RequestIds")))) {
                    ArrayNode fields = customFields(sr, "ReqCustFieldCatId");
                    for (JsonNode f : fields) ((ObjectNode) f).set("RequestId", sr.get("RequestId"));
                    v.set(sr.path("RequestId").asText(), fields);
                }
                return v;
            }
            case "Ams/ServiceRequest/AddComments": {
                ObjectNode sr = one("serviceRequests", "RequestId", d.path("RequestId").asText(), "Service request");
                addComment(COMMENT_REQUEST, sr.path("RequestId").asText(), sr.path("RequestId").asLong(),
                        d.path("Comments").asText(""), true, s);
                return TextNode.valueOf(d.path("Comments").asText(""));
            }
            case "Ams/ServiceRequest/Update": {
                ObjectNode sr = one("serviceRequests", "RequestId", d.path("RequestId").asText(), "Service request");
                merge(sr, d, Map.of("Address", "ProbAddress", "ProjectedFinishDate", "PrjCompleteDate",
                        "ResolutionCode", "Resolution"), Set.of("RequestId", "CustomFieldValues"));
                mergeCustomFieldValues(sr, d.path("CustomFieldValues"));
                return sr.deepCopy();
            }
            case "Ams/ServiceRequestTemplate/ByIds": return select("srTemplates", "ProblemSid", texts(d.path("ProblemSids")));
            case "Ams/CategoryCustomField/CategoryCustomFieldsByCustomCategoryIds":
                return select("categoryCustomFields", "CategoryId", texts(d.path("CustomFieldCategoryIds")));
            case "Ams/Relates/ByTableName": {
                Set<String> tables = texts(d.path("TableNames"));
                Set<String> fields = texts(d.path("FieldNames"));
                ArrayNode v = JSON.createArrayNode();
                for (ObjectNode r : rows("relates")) {
                    if ((tables.isEmpty() || tables.contains(r.path("TableName").asText()))
                            && (fields.isEmpty() || fields.contains(r.path("FieldName").asText()))
                            && (!d.hasNonNull("DomainId") || d.get("DomainId").asInt() == r.path("DomainId").asInt())
                            && (d.path("IncludeInactive").asBoolean(false) || r.path("IsActive").asBoolean(true))) {
                        v.add(r.deepCopy());
                    }
                }
                return v;
            }
            case "Ams/Projects/QuickView": {
                Set<String> domains = texts(d.path("DomainIds"));
                ArrayNode v = JSON.createArrayNode();
                for (ObjectNode p : rows("projects")) {
                    if ((domains.isEmpty() || domains.contains(p.path("DomainId").asText()))
                            && (d.path("IncludeInactive").asBoolean(false) || "ACTIVE".equalsIgnoreCase(p.path("Status").asText()))) {
                        v.add(p.deepCopy());
                    }
                }
                return v;
            }
            case "Ams/UniversalCustomField/ByType": {
                Set<String> domains = texts(d.path("DomainIds"));
                Set<String> tableTypes = texts(d.path("TableTypes"));
                ArrayNode v = JSON.createArrayNode();
                for (ObjectNode f : rows("universalCustomFields")) {
                    if ((domains.isEmpty() || domains.contains(f.path("DomainId").asText()))
                            && tableTypes.contains(f.path("TableType").asText())) {
                        v.add(f.deepCopy());
                    }
                }
                return v;
            }

            case "Gis/MapService/User": {
                ArrayNode v = JSON.createArrayNode();
                for (ObjectNode m : rows("mapServices")) {
                    if (!m.path("Active").asBoolean(true)) continue;
                    ObjectNode copy = m.deepCopy();
                    copy.put("Service", absolute(m.path("Service").asText(), exchange));
                    v.add(copy);
                }
                return v;
            }
            case "Ams/Gis/AllLayers": {
                String service = d.path("Service").asText("");
                ArrayNode v = JSON.createArrayNode();
                for (ObjectNode layer : rows("gisLayers")) {
                    String url = absolute(layer.path("Service").asText(), exchange);
                    if (url.equalsIgnoreCase(service)) {
                        ObjectNode copy = layer.deepCopy();
                        copy.put("Service", url);
                        v.add(copy);
                    }
                }
                return v;
            }
            case "Gis/MapService/DownloadMobileMapCache": return mobileMapCache(d);
            default:
                throw new Fault(1, "Unknown service " + op);
        }
    }

    // ---------------------------------------------------------------- queries

    private static final Pattern CONDITION =
            Pattern.compile("(?is)\\s*(\\w+)\\s*(!=|<>|>=|<=|=|>|<|\\s+NOT\\s+IN\\s+|\\s+IN\\s+)\\s*(.+?)\\s*");

    /** Runs a query of the form Entity(Field=value AND Field IN ('a','b') ...) over the kept records. */
    private ObjectNode query(String text, JsonNode variables, ObjectNode d) {
        int open = text.indexOf('('), close = text.lastIndexOf(')');
        if (open < 0 || close < open) throw new Fault(1, "Malformed query: " + text);
        String entity = text.substring(0, open).trim();
        String table;
        Map<String, String> aliases = new HashMap<>();
        switch (entity.toLowerCase()) {
            case "workorder" -> table = "workOrders";
            case "inspection" -> {
                table = "inspections";
                aliases.put("submittosid", "SubmitToEmployeeSid");
            }
            case "servicerequest", "request" -> table = "serviceRequests";
            default -> throw new Fault(1, "Unknown query entity " + entity);
        }
        List<ObjectNode> matches = new ArrayList<>();
        String body = text.substring(open + 1, close).trim();
        List<String[]> conditions = new ArrayList<>();
        if (!body.isEmpty()) {
            for (String part : body.split("(?i)\\s+AND\\s+")) {
                Matcher m = CONDITION.matcher(part);
                if (!m.matches()) throw new Fault(1, "Malformed query condition: " + part);
                conditions.add(new String[]{m.group(1), m.group(2).trim().toUpperCase().replaceAll("\\s+", " "), m.group(3)});
            }
        }
        for (ObjectNode r : rows(table)) {
            boolean ok = true;
            for (String[] c : conditions) {
                String field = aliases.getOrDefault(c[0].toLowerCase(), c[0]);
                JsonNode actual = field(r, field);
                List<String> values = new ArrayList<>();
                if (c[1].endsWith("IN")) {
                    String list = c[2].trim();
                    if (list.startsWith("(") && list.endsWith(")")) list = list.substring(1, list.length() - 1);
                    for (String item : list.split(",(?=(?:[^']*'[^']*')*[^']*$)")) {
                        if (!item.isBlank()) values.add(queryValue(item, variables));
                    }
                } else {
                    values.add(queryValue(c[2], variables));
                }
                ok &= test(actual, c[1], values);
            }
            if (ok) matches.add(r);
        }
        String sortField = d.path("SortField").asText("");
        if (!sortField.isEmpty()) {
            Comparator<ObjectNode> order = (a, b) -> compare(field(a, sortField), field(b, sortField).asText());
            if (d.path("SortDescending").asBoolean(false) || "true".equalsIgnoreCase(d.path("SortDescending").asText())) {
                order = order.reversed();
            }
            matches.sort(order);
        }
        int page = d.path("Page").asInt(1), size = d.path("PageSize").asInt(0);
        int from = size <= 0 ? 0 : Math.min(matches.size(), Math.max(page, 1) * size - size);
        int to = size <= 0 ? matches.size() : Math.min(matches.size(), from + size);
        JsonNode responseFields = d.get("ResponseFields");
        ArrayNode results = JSON.createArrayNode();
        for (ObjectNode r : matches.subList(from, to)) {
            if (responseFields == null || !responseFields.isObject()) {
                results.add(r.deepCopy());
                continue;
            }
            ObjectNode projected = results.addObject();
            responseFields.fields().forEachRemaining(f -> {
                if (f.getValue().asBoolean()) projected.set(f.getKey(), field(r, aliases.getOrDefault(f.getKey().toLowerCase(), f.getKey())));
            });
        }
        ObjectNode v = JSON.createObjectNode();
        v.put("HasMore", to < matches.size());
        v.put("Page", page);
        v.set("Results", results);
        v.put("TotalRecordCount", matches.size());
        return v;
    }

    private static String queryValue(String token, JsonNode variables) {
        String t = token.trim();
        if (t.startsWith("$")) {
            JsonNode v = variables.get(t.substring(1));
            if (v == null) throw new Fault(1, "Query variable not given: " + t);
            return v.asText();
        }
        if (t.length() >= 2 && t.startsWith("'") && t.endsWith("'")) return t.substring(1, t.length() - 1);
        return t;
    }

    private static boolean test(JsonNode actual, String op, List<String> values) {
        boolean in = false;
        for (String v : values) in |= compare(actual, v) == 0;
        return switch (op) {
            case "=", "IN" -> in;
            case "!=", "<>", "NOT IN" -> !in;
            case ">" -> compare(actual, values.get(0)) > 0;
            case ">=" -> compare(actual, values.get(0)) >= 0;
            case "<" -> compare(actual, values.get(0)) < 0;
            case "<=" -> compare(actual, values.get(0)) <= 0;
            default -> false;
        };
    }

    private static int compare(JsonNode actual, String value) {
        if (actual == null || actual.isNull()) return value == null ? 0 : -1;
        try {
            return Double.compare(Double.parseDouble(actual.asText()), Double.parseDouble(value));
        } catch (NumberFormatException e) {
            return actual.asText().compareToIgnoreCase(value);
        }
    }

    /** A record field looked up without regard to case. */
    private static JsonNode field(ObjectNode r, String name) {
        JsonNode v = r.get(name);
        if (v != null) return v;
        for (Iterator<String> it = r.fieldNames(); it.hasNext(); ) {
            String f = it.next();
            if (f.equalsIgnoreCase(name)) return r.get(f);
        }
        return com.fasterxml.jackson.databind.node.NullNode.getInstance();
    }

    private ArrayNode savedQueries(ObjectNode d, Session s) {
        Set<String> types = texts(d.path("QueryTypes"));
        boolean createdOnly = d.path("CreatedOnly").asBoolean(false) || "true".equalsIgnoreCase(d.path("CreatedOnly").asText());
        boolean includeQuery = d.path("IncludeQuery").asBoolean(true) || "true".equalsIgnoreCase(d.path("IncludeQuery").asText());
        ArrayNode v = JSON.createArrayNode();
        for (ObjectNode q : rows("savedQueries")) {
            if (!types.isEmpty() && !types.contains(q.path("QueryType").asText())) continue;
            if (createdOnly && q.path("CreatedBySid").asLong() != s.employeeSid) continue;
            ObjectNode copy = q.deepCopy();
            if (!includeQuery) copy.remove("Query");
            v.add(copy);
        }
        return v;
    }

    // ---------------------------------------------------------------- activities

    private ObjectNode workOrder(ObjectNode d) {
        if (d.hasNonNull("WorkOrderSid") && d.get("WorkOrderSid").asLong() != 0) {
            return one("workOrders", "WorkOrderSid", d.get("WorkOrderSid").asText(), "Work order");
        }
        return one("workOrders", "WorkOrderId", d.path("WorkOrderId").asText(), "Work order");
    }

    private static void workOrderKeys(ObjectNode target, ObjectNode wo) {
        target.set("WorkOrderId", wo.get("WorkOrderId"));
        target.set("WorkOrderSid", wo.get("WorkOrderSid"));
    }

    private ObjectNode createWorkOrder(ObjectNode d, Session s, ObjectNode parent, String parentType) {
        ObjectNode template = one("woTemplates", "WOTemplateId", d.path("WOTemplateId").asText(), "Work order template");
        long sid = nextId("workOrders", "WorkOrderSid");
        ObjectNode wo = JSON.createObjectNode();
        wo.put("WorkOrderSid", sid);
        wo.put("WorkOrderId", String.valueOf(sid));
        wo.set("WOTemplateId", template.get("WOTemplateId"));
        wo.set("Description", template.get("Description"));
        wo.set("ApplyToEntity", template.get("ApplyToEntity"));
        wo.set("Priority", template.get("Priority"));
        wo.set("SubmitToSid", template.get("SubmitToEmployeeSid"));
        wo.set("SupervisorSid", template.get("SupervisorEmployeeSid"));
        wo.set("WOCustFieldCatId", template.get("WOCustFieldCatId"));
        wo.set("Instructions", template.get("Instructions"));
        wo.put("Status", firstCode("WorkOrder"));
        wo.put("InitiatedBySid", s.employeeSid);
        wo.put("DateSubmitTo", now());
        wo.put("ProjStartDate", now());
        if (parent != null) {
            for (String key : List.of("WOXCoordinate", "WOYCoordinate", "WOAddress")) wo.set(key, parent.get(key));
            if (parent.has("SRX")) {
                wo.set("WOXCoordinate", parent.get("SRX"));
                wo.set("WOYCoordinate", parent.get("SRY"));
                wo.set("WOAddress", parent.get("ProbAddress"));
            }
            if (parent.has("InspX")) {
                wo.set("WOXCoordinate", parent.get("InspX"));
                wo.set("WOYCoordinate", parent.get("InspY"));
            }
        }
        merge(wo, d, Map.of("Address", "WOAddress", "X", "WOXCoordinate", "Y", "WOYCoordinate",
                        "ProjectedStartDate", "ProjStartDate"),
                Set.of("Entities", "WOTemplateId", "ParentWorkOrderId", "ParentWorkOrderSid", "InspectionId", "RequestId"));
        dropNulls(wo);
        table("workOrders").add(wo);
        JsonNode entities = d.path("Entities");
        if (!entities.isArray() && parent != null && "Inspection".equals(parentType) && parent.hasNonNull("EntityUid")) {
            // A work order created from an inspection is on the inspected asset.
            ObjectNode e = JSON.createObjectNode();
            for (String key : List.of("EntityType", "EntityUid", "EntitySid", "Facility_Id", "Level_Id")) e.set(key, parent.get(key));
            e.set("X", parent.get("InspX"));
            e.set("Y", parent.get("InspY"));
            dropNulls(e);
            entities = JSON.createArrayNode().add(e);
        }
        for (JsonNode entity : entities) {
            ObjectNode e = ((ObjectNode) entity).deepCopy();
            workOrderKeys(e, wo);
            if (!e.has("WorkCompleted")) e.put("WorkCompleted", false);
            table("woEntities").add(e);
        }
        int sequence = 1;
        for (String taskSid : texts(template.path("TaskSids"))) {
            ObjectNode t = find("taskTemplates", "TaskSid", taskSid);
            if (t == null) continue;
            ObjectNode task = table("woTasks").addObject();
            task.put("WOTaskId", nextId("woTasks", "WOTaskId"));
            workOrderKeys(task, wo);
            for (String key : List.of("TaskSid", "TaskName", "Description", "DomainId", "Duration", "Shop", "AssignedTo", "AssignedToName")) {
                if (t.hasNonNull(key)) task.set(key, t.get(key));
            }
            task.put("TaskSeqId", sequence++);
            task.put("Status", firstCode("WorkOrder"));
        }
        if (parent != null) link(parent, parentType, wo, "WorkOrder");
        return wo.deepCopy();
    }

    private ObjectNode createInspection(ObjectNode d, Session s, ObjectNode parent, String parentType) {
        ObjectNode template = one("inspectionTemplates", "InspTemplateId", d.path("InspTemplateId").asText(), "Inspection template");
        long id = nextId("inspections", "InspectionId");
        ObjectNode insp = JSON.createObjectNode();
        insp.put("InspectionId", id);
        insp.set("InspTemplateId", template.get("InspTemplateId"));
        insp.set("InspTemplateName", template.get("InspTemplateName"));
        insp.set("Description", template.get("InspTemplateName"));
        insp.set("Priority", template.get("Priority"));
        insp.set("SubmitToEmployeeSid", template.hasNonNull("SubmitToEmployeeSid")
                ? template.get("SubmitToEmployeeSid") : JSON.getNodeFactory().numberNode(s.employeeSid));
        insp.put("Status", firstCode("Inspection"));
        insp.put("InitiatedBySid", s.employeeSid);
        insp.put("PrjStartDate", now());
        // Without an entity of its own, an inspection created from another inspection is of the same asset.
        JsonNode entity = d.path("Entity").isObject() || parent == null || !"Inspection".equals(parentType) ? d.path("Entity") : parent;
        for (String key : List.of("EntitySid", "EntityType", "EntityUid", "Facility_Id", "Level_Id", "FeatureId",
                "FeatureType", "FeatureUid", "Location")) {
            if (entity.hasNonNull(key)) insp.set(key, entity.get(key));
        }
        if (entity.hasNonNull("X")) {
            insp.set("InspX", entity.get("X"));
            insp.set("InspY", entity.get("Y"));
        }
        if (parent != null && !d.hasNonNull("X")) {
            insp.set("InspX", parent.has("SRX") ? parent.get("SRX") : parent.has("InspX") ? parent.get("InspX") : parent.get("WOXCoordinate"));
            insp.set("InspY", parent.has("SRY") ? parent.get("SRY") : parent.has("InspY") ? parent.get("InspY") : parent.get("WOYCoordinate"));
        }
        merge(insp, d, Map.of("X", "InspX", "Y", "InspY", "ProjectedStartDate", "PrjStartDate"),
                Set.of("Answers", "Entity", "UpdateXY", "ParentInspectionId", "RequestId", "WorkOrderId", "WorkOrderSid", "Z"));
        dropNulls(insp);
        table("inspections").add(insp);
        saveAnswers(insp, d.path("Answers"));
        if (parent != null) link(parent, parentType, insp, "Inspection");
        return insp.deepCopy();
    }

    private ObjectNode updateInspection(ObjectNode d) {
        ObjectNode insp = one("inspections", "InspectionId", d.path("InspectionId").asText(), "Inspection");
        merge(insp, d, Map.of("InspectedByEmployeeSid", "InspectedBySid", "InspectionDate", "InspDate",
                        "InspectionTemplate_Id", "InspTemplateId", "ActualFinishDate", "ActFinishDate",
                        "ProjectedFinishDate", "PrjFinishDate", "ProjectedStartDate", "PrjStartDate"),
                Set.of("InspectionId", "Answers"));
        if (insp.hasNonNull("InspectedBySid")) {
            ObjectNode emp = find("employees", "EmployeeSid", insp.get("InspectedBySid").asText());
            if (emp != null) insp.set("InspectedBy", emp.get("FullName"));
        }
        saveAnswers(insp, d.path("Answers"));
        return insp.deepCopy();
    }

    /** An answer given again for the same question replaces the kept one. */
    private void saveAnswers(ObjectNode insp, JsonNode answers) {
        ArrayNode kept = table("inspectionAnswers");
        for (JsonNode a : answers) {
            String question = a.path("QuestionId").asText();
            for (int i = kept.size() - 1; i >= 0; i--) {
                JsonNode k = kept.get(i);
                if (k.path("InspectionId").asLong() == insp.path("InspectionId").asLong()
                        && k.path("QuestionId").asText().equals(question)) {
                    kept.remove(i);
                }
            }
            ObjectNode answer = kept.addObject();
            answer.put("AnswerId", a.path("AnswerId").asInt());
            answer.put("AnswerValue", a.path("AnswerValue").asText(""));
            answer.set("InspectionId", insp.get("InspectionId"));
            answer.put("QuestionId", a.path("QuestionId").asInt());
        }
    }

    private void link(ObjectNode source, String sourceType, ObjectNode dest, String destType) {
        ObjectNode l = table("activityLinks").addObject();
        l.put("ActivityLinkId", nextId("activityLinks", "ActivityLinkId"));
        l.put("LinkType", "1");
        l.put("SourceType", activityCode(sourceType));
        l.put("SourceSid", activitySid(source, sourceType));
        l.put("SourceId", activityId(source, sourceType));
        l.put("DestType", activityCode(destType));
        l.put("DestSid", activitySid(dest, destType));
        l.put("DestId", activityId(dest, destType));
    }

    private static long activitySid(ObjectNode r, String type) {
        return switch (type) {
            case "WorkOrder" -> r.path("WorkOrderSid").asLong();
            case "Inspection" -> r.path("InspectionId").asLong();
            default -> r.path("RequestId").asLong();
        };
    }

    private static String activityId(ObjectNode r, String type) {
        return type.equals("WorkOrder") ? r.path("WorkOrderId").asText() : String.valueOf(activitySid(r, type));
    }

    private static String activityCode(String typeOrCode) {
        int i = ACTIVITY_TYPES.indexOf(typeOrCode);
        return i >= 0 ? String.valueOf(i) : typeOrCode;
    }

    private ArrayNode activityLinks(JsonNode sids, JsonNode type) {
        Set<String> wanted = texts(sids);
        String code = activityCode(type.asText());
        ArrayNode v = JSON.createArrayNode();
        for (ObjectNode l : rows("activityLinks")) {
            if ((code.equals(l.path("SourceType").asText()) && wanted.contains(l.path("SourceSid").asText()))
                    || (code.equals(l.path("DestType").asText()) && wanted.contains(l.path("DestSid").asText()))) {
                v.add(l.deepCopy());
            }
        }
        return v;
    }

    private ObjectNode commentsByActivity(ObjectNode d) {
        String type = d.path("ActivityType").asText();
        ObjectNode v = JSON.createObjectNode();
        for (String id : texts(d.path("ActivityIds"))) {
            ArrayNode list = v.putArray(id);
            for (ObjectNode c : rows("comments")) {
                if (type.equals(c.path("CommentActivityType").asText())
                        && (id.equals(c.path("ActivityId").asText()) || id.equals(c.path("ActivitySid").asText()))
                        && (!d.hasNonNull("IsPublic") || d.get("IsPublic").asBoolean() == c.path("IsPublic").asBoolean(true))) {
                    list.add(c.deepCopy());
                }
            }
        }
        return v;
    }

    private ObjectNode addComment(String type, String activityId, long activitySid, String text, boolean isPublic, Session s) {
        ObjectNode emp = find("employees", "EmployeeSid", String.valueOf(s.employeeSid));
        ObjectNode c = table("comments").addObject();
        c.put("CommentId", nextId("comments", "CommentId"));
        c.put("ActivityId", activityId != null ? activityId : String.valueOf(activitySid));
        c.put("ActivitySid", activitySid != 0 ? activitySid : parseLong(activityId));
        c.put("CommentActivityType", activityCode(type));
        c.put("AuthorSid", s.employeeSid);
        c.put("AuthorName", emp == null ? s.loginName : emp.path("FullName").asText());
        c.put("Comments", text);
        c.put("DateCreated", now());
        c.put("IsPublic", isPublic);
        c.put("LastModified", now());
        c.put("LastModifiedBySid", s.employeeSid);
        c.set("LastModifiedByName", c.get("AuthorName"));
        return c.deepCopy();
    }

    private ArrayNode inspectionTemplates(ObjectNode d) {
        Set<String> ids = texts(d.path("TemplateIds"));
        Set<String> entityTypes = texts(d.path("EntityTypes"));
        if (!entityTypes.isEmpty()) {
            for (ObjectNode e : rows("inspectionTemplateEntities")) {
                if (entityTypes.contains(e.path("ApplyToEntity").asText())) ids.add(e.path("InspTemplateId").asText());
            }
        } else if (ids.isEmpty()) {
            return copyOf(rows("inspectionTemplates"));
        }
        ArrayNode v = JSON.createArrayNode();
        for (ObjectNode t : selectRows("inspectionTemplates", "InspTemplateId", ids)) {
            if (!entityTypes.isEmpty() && !t.path("IsActive").asBoolean(true)) continue;
            v.add(t.deepCopy());
        }
        return v;
    }

    private ObjectNode pwEntities(JsonNode codes) {
        ObjectNode v = JSON.createObjectNode();
        for (String code : texts(codes)) {
            Set<String> entityCodes = new LinkedHashSet<>();
            for (ObjectNode alias : rows("assetAliases")) {
                if (alias.path("AssetName").asText().equals(code) || texts(alias.path("AliasNames")).contains(code)) {
                    entityCodes.add(alias.path("AssetName").asText());
                }
            }
            entityCodes.add(code);
            v.set(code, select("entityTypes", "Code", entityCodes));
        }
        return v;
    }

    private ArrayNode statusList(String activity, String kind) {
        JsonNode list = db.path(kind).path(activity);
        return list.isArray() ? (ArrayNode) list.deepCopy() : JSON.createArrayNode();
    }

    private String firstCode(String activity) {
        return db.path("statuses").path(activity).path(0).path("Code").asText("OPEN");
    }

    private ObjectNode crewMembers(ObjectNode d, String key, String table, String idField) {
        ObjectNode v = JSON.createObjectNode();
        boolean includeInactive = "true".equalsIgnoreCase(d.path("IncludeInactive").asText());
        for (ObjectNode crew : selectRows("crews", "CrewId", texts(d.path("CrewIds")))) {
            ArrayNode ids = v.putArray(crew.path("CrewId").asText());
            for (String id : texts(crew.path(key))) {
                ObjectNode member = find(table, idField, id);
                if (member != null && (includeInactive || member.path("IsActive").asBoolean(true))) ids.add(parseLong(id));
            }
        }
        return v;
    }

    private ArrayNode customFieldCategories(String table, ObjectNode d) {
        ArrayNode v = JSON.createArrayNode();
        for (ObjectNode c : rows("customFieldCategories")) {
            if (table.equalsIgnoreCase(c.path("ApplyToTable").asText())
                    && (d.path("IncludeInactive").asBoolean(false) || c.path("IsActive").asBoolean(true))) {
                v.add(c.deepCopy());
            }
        }
        return v;
    }

    /** The fields of the record's custom field category with the values kept on the record. */
    private ArrayNode customFields(ObjectNode record, String categoryKey) {
        ArrayNode fields = select("categoryCustomFields", "CategoryId", Set.of(record.path(categoryKey).asText()));
        for (JsonNode f : fields) {
            JsonNode value = record.path("CustomFieldValues").get(f.path("CustFieldId").asText());
            ((ObjectNode) f).put("CustFieldValue", value != null ? value.asText() : f.path("DefaultValue").asText(null));
        }
        return fields;
    }

    private static void mergeCustomFieldValues(ObjectNode record, JsonNode values) {
        if (!values.isObject()) return;
        if (!record.path("CustomFieldValues").isObject()) record.putObject("CustomFieldValues");
        ObjectNode kept = (ObjectNode) record.get("CustomFieldValues");
        values.fields().forEachRemaining(e -> kept.put(e.getKey(), e.getValue().asText()));
    }

    /** The entity fields of the asset uid of entityType, from its feature on the type's GIS layer (X, Y in Web Mercator), or null. */
    private ObjectNode assetFeature(String entityType, String uid) {
        ObjectNode config = find("entityConfigurations", "EntityType", entityType);
        ObjectNode gis = find("gisLayers", "EntityType", entityType);
        if (config == null || gis == null) return null;
        for (JsonNode layer : store.list("mapLayers")) {
            if (!store.layerUrl(layer).endsWith(gis.path("Service").asText() + "/" + gis.path("Id").asText())) continue;
            for (JsonNode f : layer.path("features")) {
                JsonNode a = f.path("attributes");
                if (!a.path(config.path("EntityUidField").asText()).asText().equals(uid)) continue;
                long oid = a.path(config.path("IdField").asText()).asLong();
                double[] xy = GeocodeStandIn.mercator(f.path("geometry").path("x").asDouble(), f.path("geometry").path("y").asDouble());
                ObjectNode e = JSON.createObjectNode();
                e.put("EntitySid", oid);
                e.put("ObjectId", oid);
                e.set("FeatureType", config.get("TableName"));
                e.put("FeatureId", oid);
                e.put("FeatureUid", uid);
                e.put("X", xy[0]);
                e.put("Y", xy[1]);
                return e;
            }
        }
        return null;
    }

    private ObjectNode findEntity(ObjectNode wo, String type, String uid) {
        for (ObjectNode e : rows("woEntities")) {
            if (e.path("WorkOrderSid").asLong() == wo.path("WorkOrderSid").asLong()
                    && e.path("EntityType").asText().equals(type) && e.path("EntityUid").asText().equals(uid)) {
                return e;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- costs

    private interface Keys {
        void set(ObjectNode cost);
    }

    private ArrayNode addLaborCosts(ObjectNode d, Keys keys, String startKey, String finishKey) {
        double hours = d.path("Hours").asDouble(0);
        ArrayNode v = JSON.createArrayNode();
        for (String sid : texts(d.path("EmployeeSids"))) {
            ObjectNode emp = one("employees", "EmployeeSid", sid, "Employee");
            double rate = emp.path("HourlyRate").asDouble(0);
            double regular = hours * rate;
            boolean any = false;
            ObjectNode c = JSON.createObjectNode();
            c.put("LaborCostId", nextId("laborCosts", "LaborCostId"));
            keys.set(c);
            c.set("LaborSid", emp.get("EmployeeSid"));
            c.set("LaborName", emp.get("FullName"));
            c.set("DomainId", emp.get("DomainId"));
            c.put("LaborType", "0");
            c.put("RateType", "0");
            c.put("UsageType", "0");
            c.put("Hours", hours);
            double total = 0;
            String[][] parts = {{"EmployeeRegular", "RegularCost", null, null}, {"EmployeeOvertime", "OvertimeCost", "OvertimeRate", "OvertimeType"},
                    {"EmployeeBenefit", "BenefitCost", "BenefitRate", "BenefitType"}, {"EmployeeHoliday", "HolidayCost", "HolidayRate", "HolidayType"},
                    {"EmployeeOther", "OtherCost", "OtherRate", "OtherRateType"}, {"EmployeeOverhead", "OverheadCost", "OverheadRate", "OverheadType"},
                    {"EmployeeShiftDiff", "ShiftDiffCost", "ShiftDiffRate", "ShiftDiffType"}, {"EmployeeStandby", "StandbyCost", "StandbyRate", "StandbyType"}};
            for (String[] p : parts) {
                if (!d.path(p[0]).asBoolean(false)) continue;
                any = true;
                double cost = p[2] == null ? regular
                        // Rate add method "0" is a percentage of the regular cost, "1" a fixed hourly rate.
                        : "0".equals(emp.path(p[3]).asText("0")) ? regular * emp.path(p[2]).asDouble(0) / 100
                        : hours * emp.path(p[2]).asDouble(0);
                c.put(p[1], cost);
                total += cost;
            }
            if (!any) {
                c.put("RegularCost", regular);
                total = regular;
            }
            c.put("Cost", total);
            c.set(startKey, d.get("StartDate"));
            c.set(finishKey, d.get("FinishDate"));
            for (String key : List.of("AcctNum", "Description")) c.set(key, d.get(key));
            costEntity(c, d);
            c.put("TransDate", now());
            dropNulls(c);
            table("laborCosts").add(c);
            v.add(c.deepCopy());
        }
        return v;
    }

    private ArrayNode addEquipmentCosts(ObjectNode d, Keys keys) {
        ArrayNode v = JSON.createArrayNode();
        for (String sid : texts(d.path("EquipmentSids"))) {
            ObjectNode eq = one("equipment", "EquipmentSid", sid, "Equipment");
            double hours = d.path("Hours").asDouble(0), units = d.path("Units").asDouble(0);
            boolean fixed = "1".equals(eq.path("RateType").asText("0"));
            ObjectNode c = JSON.createObjectNode();
            c.put("EquipmentCostId", nextId("equipmentCosts", "EquipmentCostId"));
            keys.set(c);
            c.set("EquipmentSid", eq.get("EquipmentSid"));
            c.set("EquipmentUid", eq.get("EquipmentUid"));
            c.set("Description", eq.get("Description"));
            c.set("RateType", eq.get("RateType"));
            c.put("HoursRequired", hours);
            c.put("UnitsRequired", units);
            c.put("Cost", (fixed ? units : hours) * eq.path("UnitCost").asDouble(0));
            c.put("UsageType", "0");
            for (String key : List.of("AcctNum", "StartDate", "FinishDate")) c.set(key, d.get(key));
            costEntity(c, d);
            c.put("TransDate", now());
            dropNulls(c);
            table("equipmentCosts").add(c);
            v.add(c.deepCopy());
        }
        return v;
    }

    /** A work order's cost names its asset in Entities, an inspection's or a request's in EntityType and EntityUid. */
    private static void costEntity(ObjectNode c, ObjectNode d) {
        JsonNode entity = d.path("Entities").isArray() ? d.path("Entities").path(0) : d;
        c.set("EntityType", entity.get("EntityType"));
        c.set("EntityUid", entity.get("EntityUid"));
    }

    private ArrayNode addMaterialCosts(ObjectNode d, ObjectNode wo) {
        ArrayNode v = JSON.createArrayNode();
        for (String sid : texts(d.path("MaterialSids"))) {
            ObjectNode m = one("materials", "MaterialSid", sid, "Material");
            double units = d.path("Units").asDouble(0);
            ObjectNode c = JSON.createObjectNode();
            c.put("MaterialCostId", nextId("materialCosts", "MaterialCostId"));
            workOrderKeys(c, wo);
            c.set("MaterialSid", m.get("MaterialSid"));
            c.set("MaterialUid", m.get("MaterialUid"));
            c.set("Description", m.get("Description"));
            c.put("UnitsRequired", units);
            c.put("Cost", units * m.path("UnitCost").asDouble(0));
            c.put("UsageType", "0");
            c.set("AcctNum", d.get("AcctNum"));
            c.put("TransDate", d.hasNonNull("TransDate") ? d.get("TransDate").asText() : now());
            costEntity(c, d);
            dropNulls(c);
            table("materialCosts").add(c);
            v.add(c.deepCopy());
        }
        return v;
    }

    /** Removes the rows with the given ids that belong to the kind of parent named by parentKey. */
    private ObjectNode deleteRows(String table, String idKey, JsonNode ids, String parentKey) {
        ObjectNode v = JSON.createObjectNode();
        ArrayNode rows = table(table);
        for (String id : texts(ids)) {
            boolean removed = false;
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (rows.get(i).path(idKey).asText().equals(id) && rows.get(i).hasNonNull(parentKey)) {
                    rows.remove(i);
                    removed = true;
                }
            }
            v.put(id, removed);
        }
        return v;
    }

    // ---------------------------------------------------------------- attachments and files

    private ArrayNode attachments(String kind, String parentKey, JsonNode parentIds) {
        Set<String> ids = texts(parentIds);
        ArrayNode v = JSON.createArrayNode();
        for (ObjectNode a : rows("attachments")) {
            if (kind.equals(a.path("Kind").asText()) && ids.contains(a.path(parentKey).asText())) v.add(a.deepCopy());
        }
        return v;
    }

    private ObjectNode addAttachment(String kind, Part file, Session s, Keys keys) {
        if (file == null) throw new Fault(1, "No file uploaded");
        ObjectNode emp = find("employees", "EmployeeSid", String.valueOf(s.employeeSid));
        ObjectNode a = table("attachments").addObject();
        long id = nextId("attachments", "Id");
        a.put("Id", id);
        a.put("Kind", kind);
        keys.set(a);
        a.put("Attachment", file.fileName());
        a.put("Title", file.fileName());
        a.put("Description", "");
        a.put("Comments", "");
        a.put("AttachmentType", "0");
        a.put("AttachedBySid", s.employeeSid);
        a.put("AttachedBy", emp == null ? s.loginName : emp.path("FullName").asText());
        a.put("DateTimeAttached", now());
        a.put("ContentType", file.contentType());
        a.put("Size", file.bytes().length);
        attachmentBytes.put(id, file.bytes());
        return a.deepCopy();
    }

    private ObjectNode deleteAttachments(String kind, ObjectNode d) {
        ObjectNode v = JSON.createObjectNode();
        for (String id : texts(d.path("AttachmentIds"))) {
            ObjectNode a = find("attachments", "Id", id);
            boolean removed = a != null && kind.equals(a.path("Kind").asText()) && remove(table("attachments"), a);
            if (removed) attachmentBytes.remove(Long.parseLong(id));
            v.put(id, removed);
        }
        return v;
    }

    private Download download(String kind, ObjectNode d) {
        ObjectNode a = find("attachments", "Id", d.path("AttachmentId").asText());
        if (a == null || !kind.equals(a.path("Kind").asText()) || !attachmentBytes.containsKey(a.path("Id").asLong())) {
            throw new Fault(1, "Attachment not found");
        }
        return new Download(a.path("Attachment").asText(), a.path("ContentType").asText("application/octet-stream"),
                attachmentBytes.get(a.path("Id").asLong()));
    }

    /** A map cache package: a zip holding the kept description of the cache. */
    private Download mobileMapCache(ObjectNode d) {
        ObjectNode cache = one("mobileMapCaches", "MobileMapCacheId", d.path("MobileMapCacheId").asText(), "Mobile map cache");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("cache.json"));
            zip.write(JSON.writeValueAsBytes(cache));
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Download(cache.path("FileName").asText("cache.tpk"), "application/octet-stream", bytes.toByteArray());
    }

    /** Seed URLs that start with "/" are on this server. */
    private static String absolute(String url, HttpExchange exchange) {
        if (!url.startsWith("/")) return url;
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : exchange.getLocalAddress().getHostString() + ":"
                + exchange.getLocalAddress().getPort()) + url;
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

    private ObjectNode find(String table, String key, String value) {
        for (ObjectNode r : rows(table)) {
            if (r.path(key).asText().equals(value)) return r;
        }
        return null;
    }

    private ObjectNode one(String table, String key, String value, String what) {
        ObjectNode r = find(table, key, value);
        if (r == null) throw new Fault(1, what + " " + value + " not found");
        return r;
    }

    private List<ObjectNode> selectRows(String table, String key, Set<String> values) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode r : rows(table)) {
            if (values.contains(r.path(key).asText())) list.add(r);
        }
        return list;
    }

    private ArrayNode select(String table, String key, Set<String> values) {
        return copyOf(selectRows(table, key, values));
    }

    private static ArrayNode copyOf(List<ObjectNode> rows) {
        ArrayNode v = JSON.createArrayNode();
        for (ObjectNode r : rows) v.add(r.deepCopy());
        return v;
    }

    private static ArrayNode list(ObjectNode one) {
        ArrayNode v = JSON.createArrayNode();
        v.add(one);
        return v;
    }

    private long nextId(String table, String key) {
        long max = 0;
        for (ObjectNode r : rows(table)) max = Math.max(max, r.path(key).asLong());
        return max + 1;
    }

    private static boolean remove(ArrayNode array, JsonNode node) {
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i) == node) {
                array.remove(i);
                return true;
            }
        }
        return false;
    }

    /** The texts of an array's items; a single value counts as a one-item array. */
    private static Set<String> texts(JsonNode array) {
        Set<String> set = new LinkedHashSet<>();
        if (array == null || array.isMissingNode() || array.isNull()) return set;
        if (!array.isArray()) {
            set.add(array.asText());
            return set;
        }
        for (JsonNode n : array) set.add(n.asText());
        return set;
    }

    /** Copies the non-null fields of source onto target, renamed where renames says so. */
    private static void merge(ObjectNode target, ObjectNode source, Map<String, String> renames, Set<String> skip) {
        source.fields().forEachRemaining(e -> {
            if (skip.contains(e.getKey()) || e.getValue().isNull()) return;
            target.set(renames.getOrDefault(e.getKey(), e.getKey()), e.getValue());
        });
    }

    private static void dropNulls(ObjectNode node) {
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            if (it.next().getValue().isNull()) it.remove();
        }
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
