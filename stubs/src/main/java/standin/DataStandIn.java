package standin;

/*
 * Stand-in for the program's cloud data server (organisation url from the directory, "/data/"
 * here): session tokens, users and the EULA, app configuration, work order sync, attachment
 * metadata, asset history, the node API under "node/" and the map services it hosts under
 * "arcgis/". Every reply is computed from the kept data (Store) and the request.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class DataStandIn implements HttpHandler {

    private final Store store;

    DataStandIn(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (store) {
                route(ex, Web.rest(ex), ex.getRequestMethod(), Web.query(ex));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Web.json(ex, 500, Web.error(e.toString()));
        }
    }

    private void route(HttpExchange ex, String path, String method, Map<String, String> q) throws IOException {
        // Calls that need no session token
        if (path.equals("util/ping")) {
            Web.text(ex, 200, "pong");
            return;
        }
        if (path.equals("util/serverversion")) {
            Web.text(ex, 200, "\"" + store.seed.path("serverVersion").asText() + "\"");
            return;
        }
        if (path.equals("tokens") && method.equals("POST")) {
            login(ex);
            return;
        }
        if (path.equals("tokens/extend") && method.equals("POST")) {
            extend(ex);
            return;
        }
        if (path.equals("tokens/sso")) {
            ssoExchange(ex);
            return;
        }
        if (path.equals("login/oauth-callback")) {
            portalExchange(ex, q);
            return;
        }
        if (path.startsWith("arcgis/")) {
            mapService(ex, path.substring("arcgis/".length()), q);
            return;
        }

        ObjectNode claims = store.session(Web.bearer(ex));
        if (claims == null) {
            Web.json(ex, 401, authError("Unknown", "A valid session token is required."));
            return;
        }
        ObjectNode me = store.user(claims.path("userName").asText());
        if (me == null || !me.path("active").asBoolean(true)) {
            Web.json(ex, 401, authError("Disabled", "The user account is not active."));
            return;
        }

        // Calls open to a user who has not accepted the EULA yet
        if (path.equals("subscriptions")) {
            Web.json(ex, 200, store.list("subscriptions"));
            return;
        }
        if (path.equals("eulas")) {
            ArrayNode eulas = Web.array();
            for (JsonNode eula : store.list("eulas")) if (eula.path("active").asBoolean()) eulas.add(eula);
            Web.json(ex, 200, eulas);
            return;
        }
        if (path.equals("useraccounts/eula") && method.equals("PUT")) {
            Web.body(ex);
            me.put("eulaAccepted", true);
            store.usersChanged = System.currentTimeMillis();
            Web.json(ex, 200, userJson(me));
            return;
        }
        if (path.equals("oauth2/token")) {
            ObjectNode reply = Web.object();
            boolean oauth = "oauth2".equals(claims.path("auth").asText());
            reply.put("status", oauth ? "success" : "failure");
            reply.put("token", oauth ? store.portalToken(me.path("userName").asText()) : "");
            Web.json(ex, 200, reply);
            return;
        }
        if (!me.path("eulaAccepted").asBoolean()) {
            Web.json(ex, 403, authError("EulaNotAccepted", "The end user licence agreement has not been accepted."));
            return;
        }

        int platform = platform(q);
        String[] parts = path.split("/");
        switch (parts[0]) {
            case "useraccounts":
                userAccounts(ex, path, method, q, me);
                return;
            case "usergroups":
                Web.json(ex, 200, store.list("userGroups"));
                return;
            case "organisationalunits":
                Web.json(ex, 200, store.list("organisationalUnits"));
                return;
            case "globalparameters":
                Web.json(ex, 200, globalParameters(me, platform));
                return;
            case "applications":
                applications(ex, parts, q, me, platform);
                return;
            case "workordertypes": {
                ObjectNode type = parts.length == 2 ? store.workOrderType(parseLong(parts[1])) : null;
                if (type == null) Web.notFound(ex);
                else Web.json(ex, 200, workOrderTypeJson(type));
                return;
            }
            case "formdefinitions": {
                ObjectNode form = parts.length == 2 ? store.byId("formDefinitions", parseLong(parts[1])) : null;
                if (form == null) Web.notFound(ex);
                else Web.json(ex, 200, form);
                return;
            }
            case "workorderstatuses":
                Web.json(ex, 200, store.list("workOrderStatuses"));
                return;
            case "domainitemclassifications": {
                ObjectNode dic = parts.length == 2 ? store.byId("classifications", parseLong(parts[1])) : null;
                if (dic == null) Web.notFound(ex);
                else Web.json(ex, 200, classificationJson(dic));
                return;
            }
            case "scripts": {
                // The chain id is part of the path: scripts/scriptChain=<id>
                String chain = parts.length == 2 && parts[1].startsWith("scriptChain=") ? parts[1].substring("scriptChain=".length()) : null;
                JsonNode scripts = chain == null ? null : store.seed.path("scriptChains").get(chain);
                if (scripts == null) Web.notFound(ex);
                else Web.json(ex, 200, scripts);
                return;
            }
            case "ntripservers":
                Web.json(ex, 200, store.list("ntripServers"));
                return;
            case "positioningconfigs":
                Web.json(ex, 200, store.list("positioningConfigs"));
                return;
            case "configinfo": {
                ObjectNode reply = Web.object();
                reply.put("users", Web.iso(store.usersChanged));
                reply.put("globalParameters", Web.iso(store.parametersChanged));
                reply.put("positioningConfigs", Web.iso(store.positioningChanged));
                Web.json(ex, 200, reply);
                return;
            }
            case "workorders":
                workOrders(ex, parts, method, me);
                return;
            case "formdata":
                if (method.equals("DELETE") && parts.length == 2) {
                    deleteForm(ex, parseLong(parts[1]), q.get("formDefinitionExternalId"), me);
                    return;
                }
                break;
            case "attachments":
                attachments(ex, parts, method, q, me);
                return;
            case "forms":
                Web.json(ex, 200, historicForms(q, me));
                return;
            case "node":
                node(ex, parts);
                return;
            default:
                break;
        }
        Web.notFound(ex);
    }

    // ---- Tokens -------------------------------------------------------------------------------

    private static ObjectNode authError(String type, String description) {
        ObjectNode node = Web.object();
        node.put("type", type);
        node.put("description", description);
        return node;
    }

    private void login(HttpExchange ex) throws IOException {
        JsonNode body = Web.jsonBody(ex);
        if (body == null) body = Web.object();
        ObjectNode org = store.org();
        ObjectNode user = store.user(body.path("username").asText(null));
        if (user == null || !org.path("tenant").asText().equals(body.path("tenant").asText())
                || !user.path("password").asText().equals(body.path("password").asText(null))) {
            Web.json(ex, 401, authError("InvalidCredentials", "The user name or password is incorrect."));
            return;
        }
        if (!user.path("active").asBoolean(true)) {
            Web.json(ex, 401, authError("Disabled", "The user account is not active."));
            return;
        }
        Long subTenant = subTenant(body.path("subTenant"));
        Web.json(ex, 200, store.tokenReply(store.issueToken(user, "password", subTenant)));
    }

    /** The sub-tenant if the organisation has it, else null. */
    private Long subTenant(JsonNode value) {
        if (value == null || value.isNull() || value.asText().isEmpty()) return null;
        long id = value.asLong(Long.MIN_VALUE);
        return store.byIdIn(store.org().path("subTenants"), id) != null ? id : null;
    }

    private void extend(HttpExchange ex) throws IOException {
        ObjectNode claims = store.session(Web.bearer(ex));
        Map<String, String> form = Web.form(ex);
        ObjectNode user = claims == null ? null : store.user(claims.path("userName").asText());
        Long subTenant = subTenant(Web.JSON.getNodeFactory().textNode(form.getOrDefault("subTenant", "")));
        if (user == null) {
            Web.json(ex, 401, authError("Unknown", "A valid session token is required."));
        } else if (subTenant == null) {
            Web.json(ex, 401, authError("Unknown", "Unknown sub-tenant " + form.get("subTenant") + "."));
        } else {
            Web.json(ex, 200, store.tokenReply(store.issueToken(user, claims.path("auth").asText(), subTenant)));
        }
    }

    /** Exchanges an access token of the sign-in service for a session token. */
    private void ssoExchange(HttpExchange ex) throws IOException {
        ObjectNode aad = store.jwt.verify(Web.bearer(ex));
        ObjectNode user = null;
        if (aad != null && "sso".equals(aad.path("iss").asText())
                && aad.path("aud").asText().equals(store.org().path("ssoResource").asText())) {
            String upn = aad.path("upn").asText();
            user = store.user(upn.contains("@") ? upn.substring(0, upn.indexOf('@')) : upn);
        }
        if (user == null) Web.json(ex, 401, authError("Unknown", "The sign-in token was not accepted."));
        else Web.json(ex, 200, store.tokenReply(store.issueToken(user, "azure", null)));
    }

    /** Exchanges a portal access token for a session token (ArcGIS sign-in). */
    private void portalExchange(HttpExchange ex, Map<String, String> q) throws IOException {
        ObjectNode portal = store.jwt.verify(Web.bearer(ex));
        Map<String, String> state = Web.parseForm(q.getOrDefault("state", ""));
        ObjectNode user = portal != null && "portal".equals(portal.path("iss").asText())
                ? store.user(portal.path("username").asText()) : null;
        long idp = parseLong(state.getOrDefault("idp", "-1"));
        boolean idpKnown = store.byIdIn(store.org().path("ssoconfig"), idp) != null;
        if (user == null || !idpKnown || !store.org().path("tenant").asText().equals(state.get("tenant"))) {
            Web.json(ex, 401, authError("Unknown", "The portal token was not accepted."));
            return;
        }
        user.put("oauthIdp", String.valueOf(idp));
        Long subTenant = subTenant(Web.JSON.getNodeFactory().textNode(state.getOrDefault("subTenant", "")));
        Web.json(ex, 200, store.tokenReply(store.issueToken(user, "oauth2", subTenant)));
    }

    // ---- Users --------------------------------------------------------------------------------

    /** A user as the program reads it (no password or EULA state). */
    private ObjectNode userJson(ObjectNode user) {
        ObjectNode json = user.deepCopy();
        json.remove("password");
        json.remove("eulaAccepted");
        json.set("roles", store.roles(user.path("roles")));
        if (!json.has("haveLoggedIn")) json.put("haveLoggedIn", false);
        return json;
    }

    private void userAccounts(HttpExchange ex, String path, String method, Map<String, String> q, ObjectNode me) throws IOException {
        if (path.equals("useraccounts") && method.equals("GET")) {
            ArrayNode users = Web.array();
            for (JsonNode user : store.list("users")) users.add(userJson((ObjectNode) user));
            Web.json(ex, 200, users);
        } else if (path.equals("useraccounts/@me") && method.equals("GET")) {
            Web.json(ex, 200, userJson(me));
        } else if (path.equals("useraccounts/@me") && method.equals("PUT")) {
            Web.body(ex);
            if (q.containsKey("lastKnownLocation")) {
                me.put("lastKnownLocation", q.get("lastKnownLocation"));
                me.put("lastKnownLocationDate", Web.iso(System.currentTimeMillis()));
            }
            Web.json(ex, 200, userJson(me));
        } else if (path.equals("useraccounts/@me/applications") && method.equals("GET")) {
            ArrayNode modules = Web.array();
            for (JsonNode app : store.list("applications")) {
                if (store.hasApplication(me, app.path("id").asLong())) modules.add(moduleJson((ObjectNode) app, platform(q)));
            }
            Web.json(ex, 200, modules);
        } else {
            Web.notFound(ex);
        }
    }

    private static int platform(Map<String, String> q) {
        long platform = parseLong(q.getOrDefault("platform", "0"));
        return platform == Long.MIN_VALUE ? 0 : (int) platform;
    }

    private ArrayNode globalParameters(ObjectNode me, int platform) {
        ArrayNode result = Web.array();
        long myId = me.path("id").asLong();
        for (JsonNode param : store.list("globalParameters")) {
            JsonNode owner = param.get("userAccount");
            if (owner != null && !owner.isNull() && Web.refId(owner) != myId) continue;
            if (!forPlatform(param, platform)) continue;
            ObjectNode copy = ((ObjectNode) param).deepCopy();
            copy.remove("platforms");
            result.add(copy);
        }
        return result;
    }

    /** Whether an item with an optional "platforms" list applies to platform. */
    private static boolean forPlatform(JsonNode item, int platform) {
        JsonNode platforms = item.get("platforms");
        if (platforms == null || platforms.size() == 0 || platform == 0) return true;
        for (JsonNode p : platforms) if (p.asInt() == platform) return true;
        return false;
    }

    // ---- Apps and their configuration -----------------------------------------------------------

    private void applications(HttpExchange ex, String[] parts, Map<String, String> q, ObjectNode me, int platform) throws IOException {
        if (parts.length == 2 && parts[1].equals("configVersions")) {
            ObjectNode versions = Web.object();
            for (JsonNode app : store.list("applications")) {
                if (store.hasApplication(me, app.path("id").asLong())) {
                    versions.put(app.path("id").asText(), app.path("configVersion").asLong());
                }
            }
            Web.json(ex, 200, versions);
            return;
        }
        if (parts.length == 2 && parts[1].equals("domains")) {
            Set<Long> requested = new HashSet<>();
            for (String id : q.getOrDefault("applicationIds", "").split(",")) {
                if (!id.trim().isEmpty() && store.hasApplication(me, parseLong(id.trim()))) requested.add(parseLong(id.trim()));
            }
            ObjectNode domains = Web.object();
            Iterator<Map.Entry<String, JsonNode>> it = store.seed.path("domains").fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> domain = it.next();
                boolean used = false;
                for (JsonNode app : domain.getValue().path("applications")) used |= requested.contains(app.asLong());
                if (!used) continue;
                ArrayNode values = domains.putArray(domain.getKey());
                for (JsonNode value : domain.getValue().path("values")) {
                    ObjectNode copy = ((ObjectNode) value).deepCopy();
                    copy.put("domainName", domain.getKey());
                    values.add(copy);
                }
            }
            Web.json(ex, 200, domains);
            return;
        }
        ObjectNode app = parts.length >= 2 ? store.byId("applications", parseLong(parts[1])) : null;
        if (app == null || !store.hasApplication(me, app.path("id").asLong())) {
            Web.notFound(ex);
        } else if (parts.length == 2) {
            Web.json(ex, 200, moduleJson(app, platform));
        } else if (parts.length == 3 && parts[2].equals("icon")) {
            Color colour = Color.decode(app.path("colour").asText("#1565C0"));
            ObjectNode icon = Web.object();
            icon.put("normal", icon(colour));
            icon.put("selected", icon(colour.darker()));
            Web.json(ex, 200, icon);
        } else {
            Web.notFound(ex);
        }
    }

    /** An app as the program reads it: map layers expanded, work order types and classifications by reference. */
    private ObjectNode moduleJson(ObjectNode app, int platform) {
        ObjectNode module = app.deepCopy();
        module.remove("colour");
        module.remove("classifications");
        ArrayNode selections = module.putArray("mapLayers");
        for (JsonNode selection : app.path("mapLayers")) {
            ObjectNode layer = store.byId("mapLayers", Web.refId(selection.get("mapLayer")));
            if (layer == null || !forPlatformIds(layer, platform)) continue;
            ObjectNode copy = ((ObjectNode) selection).deepCopy();
            ObjectNode layerJson = layer.deepCopy();
            layerJson.remove("definition");
            copy.set("mapLayer", layerJson);
            selections.add(copy);
        }
        ArrayNode types = module.putArray("workOrderTypes");
        for (JsonNode id : app.path("workOrderTypes")) {
            ObjectNode type = store.workOrderType(id.asLong());
            if (type == null) continue;
            ObjectNode ref = types.addObject();
            ref.put("id", type.path("id").asLong());
            ref.put("formDefinition", type.path("formDefinition").asLong());
        }
        ArrayNode classifications = module.putArray("visibleDIClassifications");
        for (JsonNode id : app.path("classifications")) classifications.add(id.asLong());
        return module;
    }

    private static boolean forPlatformIds(JsonNode layer, int platform) {
        JsonNode ids = layer.path("platformIds");
        if (ids.size() == 0 || platform == 0) return true;
        for (JsonNode id : ids) if (id.asInt() == platform) return true;
        return false;
    }

    /** A 48 px icon: one solid circle in the app's colour, base64 PNG. */
    private static String icon(Color colour) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(colour);
        g.fillOval(4, 4, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private ObjectNode actionJson(ObjectNode action) {
        ObjectNode json = Web.object();
        json.put("id", action.path("id").asLong());
        json.put("description", action.path("description").asText());
        if (action.has("toStatus")) json.putObject("toStatus").put("id", action.path("toStatus").asLong());
        ArrayNode groups = json.putArray("groups");
        for (JsonNode group : action.path("groups")) groups.addObject().put("id", group.asLong());
        json.putArray("requiredChildStatusGroups");
        ArrayNode forms = json.putArray("formDefinitions");
        for (JsonNode form : action.path("formDefinitions")) forms.add(form.asLong());
        json.putArray("inactiveFormDefinitions");
        json.put("singleFormOnly", action.path("singleFormOnly").asBoolean());
        if (action.has("assignmentGroups")) json.set("assignmentGroups", action.get("assignmentGroups"));
        if (action.has("scriptChain")) json.putObject("scriptChains").putObject("3").put("id", action.path("scriptChain").asLong());
        if (action.has("type")) json.put("type", action.path("type").asText());
        json.set("roles", store.roles(action.path("roles")));
        json.put("sortOrder", action.path("sortOrder").asInt());
        return json;
    }

    private ArrayNode actionsJson(JsonNode ids) {
        ArrayNode result = Web.array();
        for (JsonNode id : ids) {
            ObjectNode action = store.byId("actions", id.asLong());
            if (action != null) result.add(actionJson(action));
        }
        return result;
    }

    /** A work order type with its workflow: stages by status, each with its actions. */
    private ObjectNode workOrderTypeJson(ObjectNode type) {
        ObjectNode json = Web.object();
        json.put("id", type.path("id").asLong());
        json.put("description", type.path("description").asText());
        json.put("active", type.path("active").asBoolean(true));
        json.put("internalName", type.path("internalName").asText());
        json.put("formDefinition", type.path("formDefinition").asLong());
        json.put("application", type.path("application").asLong());
        json.put("classification", type.path("classification").asLong());
        if (type.has("child")) json.putObject("child").put("id", type.path("child").asLong());
        JsonNode workflow = type.path("workflow");
        ObjectNode workFlow = json.putObject("workFlow");
        workFlow.put("id", workflow.path("id").asLong());
        workFlow.putObject("initialStatus").put("id", workflow.path("initialStatus").asLong());
        ObjectNode stages = workFlow.putObject("statusStage");
        for (JsonNode stage : workflow.path("stages")) {
            ObjectNode stageJson = stages.putObject(stage.path("id").asText());
            stageJson.put("id", stage.path("id").asLong());
            stageJson.putObject("status").put("id", stage.path("status").asLong());
            stageJson.set("actions", actionsJson(stage.path("actions")));
        }
        json.set("defaultActions", actionsJson(type.path("defaultActions")));
        return json;
    }

    private ObjectNode classificationJson(ObjectNode dic) {
        ObjectNode json = dic.deepCopy();
        ArrayNode types = json.putArray("domainItemTypes");
        for (JsonNode id : dic.path("domainItemTypes")) types.addObject().put("id", id.asLong());
        json.set("defaultActions", actionsJson(dic.path("defaultActions")));
        json.set("roles", store.roles(dic.path("roles")));
        if (!json.has("relatedClassifications")) json.putArray("relatedClassifications");
        return json;
    }

    // ---- Work orders ----------------------------------------------------------------------------

    /** Work orders of the user's apps that the user supervises, is assigned to or created. */
    private boolean visible(JsonNode wo, ObjectNode me) {
        ObjectNode type = store.workOrderType(Web.refId(wo.get("workOrderType")));
        if (type == null || !store.hasApplication(me, type.path("application").asLong())) return false;
        long myId = me.path("id").asLong();
        return store.hasRole(me, "ROLE_SUPERVISOR") || Web.refId(wo.get("assignedTo")) == myId
                || Web.refId(wo.get("createdBy")) == myId;
    }

    private boolean inUserApps(JsonNode wo, ObjectNode me, String appId) {
        ObjectNode type = store.workOrderType(Web.refId(wo.get("workOrderType")));
        if (type == null || !store.hasApplication(me, type.path("application").asLong())) return false;
        return appId == null || appId.isEmpty() || type.path("application").asText().equals(appId);
    }

    private void workOrders(HttpExchange ex, String[] parts, String method, ObjectNode me) throws IOException {
        if (parts.length == 1 && method.equals("PUT")) {
            push(ex, me);
        } else if (parts.length == 1 && method.equals("POST")) {
            pull(ex, me, "true".equals(Web.query(ex).get("forms")));
        } else if (parts.length == 2 && parts[1].equals("synccomplete") && method.equals("POST")) {
            JsonNode ids = Web.jsonBody(ex);
            int count = 0;
            for (JsonNode id : ids == null ? Web.array() : ids) {
                ObjectNode wo = store.workOrders.get(id.asLong());
                if (wo != null && visible(wo, me)) {
                    wo.put("lastSyncComplete", Web.iso(System.currentTimeMillis()));
                    count++;
                }
            }
            ObjectNode reply = Web.object();
            reply.put("acknowledged", count);
            Web.json(ex, 200, reply);
        } else if (parts.length == 2 && method.equals("GET")) {
            ObjectNode wo = store.workOrders.get(parseLong(parts[1]));
            if (wo == null || !visible(wo, me)) Web.notFound(ex);
            else Web.json(ex, 200, outgoing(wo));
        } else {
            Web.notFound(ex);
        }
    }

    /** PUT workorders?patch: stores the pushed work orders and forms, giving new ids to new ones. */
    private void push(HttpExchange ex, ObjectNode me) throws IOException {
        JsonNode body = Web.jsonBody(ex);
        ArrayNode responses = Web.array();
        long now = System.currentTimeMillis();
        long myId = me.path("id").asLong();
        for (JsonNode pushed : body == null ? Web.array() : body.path("workOrders")) {
            ObjectNode response = responses.addObject();
            long id = pushed.path("id").asLong();
            ObjectNode stored;
            if (id < 0 && !inUserApps(pushed, me, null)) {
                response.put("oldId", id);
                response.put("status", 400);
                continue;
            }
            if (id < 0) {
                long newId = store.nextId();
                stored = Web.object();
                stored.put("id", newId);
                stored.put("version", 0);
                stored.put("creationDate", Web.iso(now));
                stored.put("createdBy", myId);
                response.put("oldId", id);
                response.put("status", 201);
            } else {
                stored = store.workOrders.get(id);
                if (stored == null || !visible(stored, me)) {
                    response.put("id", id);
                    response.put("status", 404);
                    continue;
                }
                if (pushed.has("version") && pushed.path("version").asLong() != stored.path("version").asLong() && parentsOf(id).isEmpty()) {
                    // changed elsewhere since the version the device holds (a related item's copy comes
                    // inside the work orders it belongs to, with no version of its own kept)
                    response.put("id", id);
                    response.put("status", 409);
                    continue;
                }
                response.put("status", 200);
            }
            ObjectNode addresses = Web.object();
            ObjectNode forms = Web.object();
            ObjectNode audits = Web.object();
            merge(stored, (ObjectNode) pushed, myId, addresses, forms, audits);
            // new child work orders (assets) get their ids as new work orders do, each with its own response
            for (JsonNode child : stored.path("children")) {
                if (child.path("id").asLong() >= 0) continue;
                ObjectNode childResponse = responses.addObject();
                childResponse.put("oldId", child.path("id").asLong());
                ((ObjectNode) child).put("id", store.nextId());
                childResponse.put("id", child.path("id").asLong());
                childResponse.put("status", 201);
            }
            if (!stored.hasNonNull("externalId") || stored.path("externalId").asText().isEmpty()) {
                stored.put("externalId", "WO-" + stored.path("id").asLong());
            }
            stored.put("version", stored.path("version").asLong() + 1);
            stored.put("lastUpdated", Web.iso(now));
            stored.put("lastUpdatedBy", myId);
            store.workOrders.put(stored.path("id").asLong(), stored);
            // the work orders it is a related item of change with it (it comes inside them)
            for (ObjectNode parent : parentsOf(stored.path("id").asLong())) parent.put("version", parent.path("version").asLong() + 1);
            response.put("id", stored.path("id").asLong());
            response.put("externalId", stored.path("externalId").asText());
            response.set("addresses", addresses);
            response.set("forms", forms);
            response.set("audits", audits);
        }
        Web.json(ex, 200, responses);
    }

    /** Patches stored with the fields of pushed; new (negative) ids of address, forms and audits are mapped. */
    private void merge(ObjectNode stored, ObjectNode pushed, long myId, ObjectNode addresses, ObjectNode forms, ObjectNode audits) {
        long woId = stored.path("id").asLong();
        Iterator<Map.Entry<String, JsonNode>> fields = pushed.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String name = field.getKey();
            if (name.equals("id") || name.equals("version") || name.equals("forms") || name.equals("audits")
                    || name.equals("attachments") || name.equals("address")) continue;
            stored.set(name, field.getValue());
        }
        JsonNode address = pushed.get("address");
        if (address instanceof ObjectNode) {
            ObjectNode copy = ((ObjectNode) address).deepCopy();
            long addressId = copy.path("id").asLong(-1);
            if (addressId < 0) {
                long newId = store.nextId();
                addresses.put(String.valueOf(addressId), newId);
                copy.put("id", newId);
            }
            stored.set("address", copy);
        }
        ArrayNode storedForms = stored.has("forms") && stored.get("forms").isArray() ? (ArrayNode) stored.get("forms") : stored.putArray("forms");
        for (JsonNode form : pushed.path("forms")) {
            ObjectNode copy = ((ObjectNode) form).deepCopy();
            long formId = copy.path("id").asLong();
            if (formId < 0) {
                long newId = store.nextId();
                forms.put(String.valueOf(formId), newId);
                copy.put("id", newId);
                formId = newId;
            }
            for (JsonNode attachment : copy.path("attachments")) {
                recordAttachment(attachment, formId, copy.path("formDefinitionId").asLong(), woId);
            }
            copy.remove("attachments");
            int at = -1;
            for (int i = 0; i < storedForms.size(); i++) if (storedForms.get(i).path("id").asLong() == formId) at = i;
            if (at < 0) storedForms.add(copy);
            else storedForms.set(at, copy);
        }
        for (JsonNode attachment : pushed.path("attachments")) recordAttachment(attachment, woId, 0, woId);
        // a related item that is a work order of its own is changed there, as a pushed work order is
        for (JsonNode items : pushed.path("_relatedItems")) {
            for (JsonNode item : items) {
                ObjectNode related = store.workOrders.get(item.path("id").asLong());
                if (related == null || related == stored || !(item instanceof ObjectNode)) continue;
                merge(related, (ObjectNode) item, myId, addresses, forms, audits);
                related.put("version", related.path("version").asLong() + 1);
                related.put("lastUpdated", Web.iso(System.currentTimeMillis()));
                related.put("lastUpdatedBy", myId);
            }
        }
        for (JsonNode audit : pushed.path("audits")) {
            ObjectNode copy = ((ObjectNode) audit).deepCopy();
            long auditId = copy.path("id").asLong();
            if (auditId < 0) {
                long newId = store.nextId();
                audits.put(String.valueOf(auditId), newId);
                copy.put("id", newId);
            }
            copy.put("workOrderId", woId);
            copy.put("receivedFrom", myId);
            store.audits.add(copy);
        }
    }

    /** The stored work orders holding the work order with the id among their related items. */
    private java.util.List<ObjectNode> parentsOf(long id) {
        java.util.List<ObjectNode> parents = new java.util.ArrayList<>();
        for (ObjectNode wo : store.workOrders.values()) {
            for (JsonNode items : wo.path("_relatedItems")) {
                for (JsonNode item : items) if (item.path("id").asLong() == id && wo.path("id").asLong() != id) parents.add(wo);
            }
        }
        return parents;
    }

    /** Keeps the metadata of an attachment sent with a work order or form. */
    private void recordAttachment(JsonNode attachment, long relatedId, long formDefinitionId, long workOrderId) {
        String globalId = attachment.path("globalId").asText(attachment.path("fileGlobalId").asText(""));
        if (globalId.isEmpty()) return;
        ObjectNode meta = store.attachments.computeIfAbsent(globalId, k -> Web.object());
        meta.put("globalId", globalId);
        meta.put("name", attachment.path("name").asText(meta.path("name").asText(globalId)));
        meta.put("contentType", attachment.path("contentType").asText(meta.path("contentType").asText("application/octet-stream")));
        meta.put("size", attachment.path("size").asLong(meta.path("size").asLong()));
        meta.put("description", attachment.path("description").asText(meta.path("description").asText("")));
        meta.put("relatedId", relatedId);
        meta.put("relatedFormDefinitionId", formDefinitionId);
        meta.put("workOrderId", workOrderId);
        meta.put("syncStatus", attachment.path("syncStatus").asInt(meta.path("syncStatus").asInt(0)));
    }

    /** POST workorders?sync: what was added, changed or deleted since the versions sent. */
    private void pull(HttpExchange ex, ObjectNode me, boolean withForms) throws IOException {
        JsonNode body = Web.jsonBody(ex);
        Map<Long, Long> held = new HashMap<>();
        for (JsonNode item : body == null ? Web.array() : body.path("workOrders")) {
            held.put(item.path("id").asLong(), item.path("version").asLong());
        }
        ObjectNode reply = Web.object();
        ArrayNode add = reply.putArray("add");
        ArrayNode update = reply.putArray("update");
        ArrayNode delete = reply.putArray("delete");
        for (ObjectNode wo : store.workOrders.values()) {
            Long version = held.get(wo.path("id").asLong());
            // a work order that is another's related item comes inside that one (a copy the device holds is updated)
            if (!visible(wo, me) || version == null && !parentsOf(wo.path("id").asLong()).isEmpty()) continue;
            ObjectNode out = outgoing(wo);
            if (!withForms) out.remove("forms");
            if (version == null) add.add(out);
            else if (wo.path("version").asLong() != version) update.add(out);
        }
        for (Long id : held.keySet()) {
            ObjectNode wo = store.workOrders.get(id);
            if (wo == null || !visible(wo, me)) delete.addObject().put("id", id);
        }
        Web.json(ex, 200, reply);
    }

    /** A stored work order as sent to the program (attachments and audits travel separately), with
     *  every attribute column of its type's form definition, null where it holds no value (address
     *  columns, "address.city" and the like, travel in its address). */
    private ObjectNode outgoing(ObjectNode wo) {
        ObjectNode copy = wo.deepCopy();
        ObjectNode type = store.workOrderType(wo.path("workOrderType").asLong());
        ObjectNode definition = type == null ? null : store.byId("formDefinitions", type.path("formDefinition").asLong());
        for (JsonNode attribute : definition == null ? Web.array() : definition.path("attributeDefinitions")) {
            String column = attribute.path("columnName").asText();
            if (!copy.has(column) && !column.startsWith("address.")) copy.putNull(column);
        }
        // related items that are work orders of their own go out as they are kept now
        for (JsonNode items : copy.path("_relatedItems")) {
            for (int i = 0; i < items.size(); i++) {
                ObjectNode related = store.workOrders.get(items.get(i).path("id").asLong());
                if (related != null && related != wo) ((ArrayNode) items).set(i, outgoing(related));
            }
        }
        copy.remove("audits");
        copy.remove("attachments");
        copy.remove("lastSyncComplete");
        for (JsonNode form : copy.path("forms")) ((ObjectNode) form).remove("attachments");
        return copy;
    }

    private void deleteForm(HttpExchange ex, long formId, String externalId, ObjectNode me) throws IOException {
        JsonNode audit = Web.jsonBody(ex);
        for (ObjectNode wo : store.workOrders.values()) {
            if (!visible(wo, me)) continue;
            ArrayNode forms = wo.has("forms") && wo.get("forms").isArray() ? (ArrayNode) wo.get("forms") : Web.array();
            for (int i = 0; i < forms.size(); i++) {
                JsonNode form = forms.get(i);
                ObjectNode definition = store.byId("formDefinitions", form.path("formDefinitionId").asLong());
                if (form.path("id").asLong() == formId && definition != null
                        && definition.path("externalId").asText().equals(externalId)) {
                    forms.remove(i);
                    wo.put("version", wo.path("version").asLong() + 1);
                    wo.put("lastUpdated", Web.iso(System.currentTimeMillis()));
                    if (audit instanceof ObjectNode) {
                        ((ObjectNode) audit).put("workOrderId", wo.path("id").asLong());
                        store.audits.add(audit);
                    }
                    // an empty reply: the program reads it as a String through its JSON converter
                    Web.send(ex, 200, null, null);
                    return;
                }
            }
        }
        Web.notFound(ex);
    }

    // ---- Attachments and history ----------------------------------------------------------------

    private static ObjectNode available(ObjectNode meta) {
        ObjectNode json = meta.deepCopy();
        json.remove("workOrderId");
        return json;
    }

    private void attachments(HttpExchange ex, String[] parts, String method, Map<String, String> q, ObjectNode me) throws IOException {
        if (parts.length == 1 && method.equals("POST")) {
            JsonNode body = Web.jsonBody(ex);
            Set<Long> ids = new HashSet<>();
            for (JsonNode id : body == null ? Web.array() : body.path("workOrders")) ids.add(id.asLong());
            ArrayNode result = Web.array();
            for (ObjectNode meta : store.attachments.values()) {
                ObjectNode wo = store.workOrders.get(meta.path("workOrderId").asLong());
                boolean asked = ids.contains(meta.path("workOrderId").asLong()) || ids.contains(meta.path("relatedId").asLong());
                if (asked && wo != null && visible(wo, me)) result.add(available(meta));
            }
            Web.json(ex, 200, result);
        } else if (parts.length == 1 && method.equals("GET")) {
            long formId = parseLong(q.getOrDefault("formId", "-1"));
            ArrayNode result = Web.array();
            for (ObjectNode meta : store.attachments.values()) {
                ObjectNode wo = store.workOrders.get(meta.path("workOrderId").asLong());
                if (meta.path("relatedId").asLong() == formId && wo != null && inUserApps(wo, me, null)) result.add(available(meta));
            }
            Web.json(ex, 200, result);
        } else if (parts.length == 3 && parts[2].equals("syncStatus") && method.equals("PUT")) {
            ObjectNode meta = store.attachments.get(parts[1]);
            JsonNode status = Web.jsonBody(ex);
            if (meta == null) {
                Web.notFound(ex);
            } else {
                meta.put("syncStatus", status == null ? 2 : status.asInt());
                Web.json(ex, 200, available(meta));
            }
        } else if (parts.length == 2 && method.equals("DELETE")) {
            ObjectNode meta = store.attachments.get(parts[1]);
            String relatedId = q.get("relatedId");
            if (meta == null || (relatedId != null && !relatedId.isEmpty() && meta.path("relatedId").asLong() != parseLong(relatedId))) {
                Web.notFound(ex);
            } else {
                store.attachments.remove(parts[1]);
                Web.json(ex, 200, available(meta));
            }
        } else {
            Web.notFound(ex);
        }
    }

    /**
     * Forms filled in for one asset: the asset type of the layer names the asset's unique id field,
     * and a form belongs to the asset when it holds the asset's id in that field.
     */
    private ArrayNode historicForms(Map<String, String> q, ObjectNode me) {
        ArrayNode result = Web.array();
        String layerUrl = q.get("layerUrl");
        if (q.containsKey("mapLayerId") && !q.get("mapLayerId").isEmpty()) {
            ObjectNode layer = store.byId("mapLayers", parseLong(q.get("mapLayerId")));
            layerUrl = layer == null ? null : store.layerUrl(layer);
        }
        String uidField = null;
        for (JsonNode assetType : store.list("assetTypes")) {
            ObjectNode layer = store.byId("mapLayers", assetType.path("mapLayer").asLong());
            if (layer != null && store.layerUrl(layer).equals(layerUrl)) uidField = assetType.path("uidField").asText();
        }
        String assetId = q.get("assetId");
        if (uidField == null || assetId == null) return result;
        for (ObjectNode wo : store.workOrders.values()) {
            if (!inUserApps(wo, me, q.get("appId"))) continue;
            for (JsonNode form : wo.path("forms")) {
                if (!assetId.equals(form.path("values").path(uidField).asText(null))) continue;
                ObjectNode copy = ((ObjectNode) form).deepCopy();
                copy.remove("attachments");
                ObjectNode values = copy.get("values") instanceof ObjectNode ? (ObjectNode) copy.get("values") : copy.putObject("values");
                values.put("objectid", copy.path("id").asLong());
                result.add(copy);
            }
        }
        return result;
    }

    // ---- Node API -------------------------------------------------------------------------------

    private void node(HttpExchange ex, String[] parts) throws IOException {
        if (parts.length == 2 && parts[1].equals("assettypes")) {
            ObjectNode reply = Web.object();
            ArrayNode data = reply.putArray("data");
            for (JsonNode assetType : store.list("assetTypes")) {
                ObjectNode layer = store.byId("mapLayers", assetType.path("mapLayer").asLong());
                ObjectNode json = data.addObject();
                json.put("id", assetType.path("id").asInt());
                json.put("name", assetType.path("name").asText());
                // the layer's GeoServices path, e.g. /Water/FeatureServer/0, as the program matches it
                json.put("layerUrl", layer == null ? null : store.layerUrl(layer).replaceFirst(".*/rest/services", ""));
                json.put("uidField", assetType.path("uidField").asText());
            }
            Web.json(ex, 200, reply);
        } else if (parts.length == 3 && parts[1].equals("formdefinitions")) {
            ObjectNode form = store.byId("formDefinitions", parseLong(parts[2]));
            if (form == null) {
                Web.notFound(ex);
                return;
            }
            ObjectNode reply = Web.object();
            ObjectNode model = reply.putArray("data").addObject();
            model.put("id", form.path("id").asLong());
            model.put("active", form.path("active").asBoolean() ? 1 : 0);
            model.put("version", form.path("version").asInt());
            model.put("description", form.path("description").asText());
            model.put("externalId", form.path("externalId").asText());
            model.put("name", form.path("name").asText());
            model.put("cloneable", form.path("cloneable").asBoolean());
            model.put("dataDeletable", form.path("dataDeletable").asBoolean());
            model.put("formType", form.path("formType").asText(""));
            ObjectNode self = reply.putArray("links").addObject();
            self.put("href", store.base + "/data/node/formdefinitions/" + form.path("id").asLong() + "/");
            self.put("method", "GET");
            self.put("rel", "self");
            reply.putObject("linked");
            ObjectNode paging = reply.putObject("paging");
            paging.put("totalCount", 1);
            paging.put("pageCount", 1);
            paging.put("pageSize", 1);
            Web.json(ex, 200, reply);
        } else {
            Web.notFound(ex);
        }
    }

    // ---- Map services on the data server -------------------------------------------------------

    private void mapService(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.equals("rest/info")) {
            ObjectNode info = Web.object();
            info.put("currentVersion", 10.91);
            ObjectNode auth = info.putObject("authInfo");
            auth.put("isTokenBasedSecurity", true);
            auth.put("tokenServicesUrl", store.base + "/data/arcgis/tokens/");
            Web.json(ex, 200, info);
            return;
        }
        if (path.equals("tokens")) {
            // ArcGIS-style token request: form fields username and password
            Map<String, String> form = Web.form(ex);
            ObjectNode user = store.user(form.get("username"));
            if (user == null || !user.path("password").asText().equals(form.get("password"))) {
                Web.json(ex, 200, esriError(400, "Unable to generate token.", "Invalid username or password."));
                return;
            }
            String token = store.issueToken(user, "password", null);
            ObjectNode reply = Web.object();
            reply.put("token", token);
            reply.put("expires", store.jwt.verify(token).path("exp").asLong() * 1000);
            reply.put("ssl", false);
            Web.json(ex, 200, reply);
            return;
        }
        for (JsonNode network : store.list("isolationNetworks")) {
            String gp = network.path("restUrl").asText();
            String full = store.base + "/data/arcgis/" + path;
            if (full.equals(gp) || full.startsWith(gp + "/")) {
                Map<String, String> form = ex.getRequestMethod().equals("POST") ? Web.form(ex) : q;
                if (store.session(form.containsKey("token") ? form.get("token") : q.containsKey("token") ? q.get("token") : Web.bearer(ex)) == null) {
                    Web.json(ex, 200, esriError(498, "Invalid Token", null));
                } else {
                    isolationTrace(ex, network, full.substring(gp.length()), form);
                }
                return;
            }
        }
        boolean query = path.endsWith("/query");
        String url = store.base + "/data/arcgis/" + (query ? path.substring(0, path.length() - "/query".length()) : path);
        String token = q.containsKey("token") ? q.get("token") : Web.bearer(ex);
        for (JsonNode layer : store.list("mapLayers")) {
            boolean isLayer = store.layerUrl(layer).equals(url);
            boolean isService = layer.path("mapService").path("restUrl").asText().equals(url);
            if (!isLayer && !isService) continue;
            boolean open = layer.path("mapService").path("isSecured").isBoolean() && !layer.path("mapService").path("isSecured").asBoolean();
            if (!open && (token == null || token.isEmpty())) {
                Web.json(ex, 200, esriError(499, "Token Required", null));
            } else if (!open && store.session(token) == null) {
                Web.json(ex, 200, esriError(498, "Invalid Token", null));
            } else if (isLayer && query) {
                Web.json(ex, 200, features(layer, q));
            } else if (isLayer) {
                Web.json(ex, 200, store.layerDefinition(layer));
            } else {
                Web.json(ex, 200, serviceJson(url));
            }
            return;
        }
        Web.json(ex, 404, esriError(400, "Invalid URL", "No map service or layer at " + url));
    }

    /** A layer query: its kept features matching "1=1" or "field = value" clauses joined by AND, a page at a time. */
    private static ObjectNode features(JsonNode layer, Map<String, String> q) {
        ObjectNode reply = Web.object();
        reply.put("objectIdFieldName", layer.path("definition").path("objectIdField").asText("objectid"));
        reply.put("geometryType", layer.path("definition").path("geometryType").asText());
        // The reply always names WGS84 (wkid 4326) and hands back the kept geometry as it is: this
        // stub ignores an outSR parameter, unlike an ArcGIS feature service query, which projects
        // the features to the spatial reference asked for.
        reply.putObject("spatialReference").put("wkid", 4326);
        ArrayNode out = reply.putArray("features");
        // Only resultOffset is read here, and a page is capped just by the layer's maxRecordCount.
        // This stub ignores resultRecordCount and outFields, so every attribute of each feature
        // comes back, unlike an ArcGIS query, which honours both.
        int offset = (int) Math.max(0, parseLong(q.getOrDefault("resultOffset", "0")));
        int max = layer.path("definition").path("maxRecordCount").asInt(1000);
        int matched = 0;
        for (JsonNode feature : layer.path("features")) {
            if (!matches(feature.path("attributes"), q.getOrDefault("where", "1=1")) || matched++ < offset) continue;
            if (out.size() == max) {
                reply.put("exceededTransferLimit", true);
                break;
            }
            ObjectNode copy = feature.deepCopy();
            if ("false".equals(q.get("returnGeometry"))) copy.remove("geometry");
            out.add(copy);
        }
        return reply;
    }

    private static boolean matches(JsonNode attributes, String where) {
        // Only "1=1" and "field = value" clauses joined by AND are understood, and values are
        // compared as text. Any other clause, such as LIKE, IN or a comparison with another
        // operator, fails the split or the match, so the feature is left out. An ArcGIS feature
        // service would evaluate it as a SQL where clause.
        for (String clause : where.split("(?i)\\s+and\\s+")) {
            String c = clause.trim();
            if (c.equals("1=1")) continue;
            String[] sides = c.split("=", 2);
            if (sides.length < 2) return false;
            String value = sides[1].trim().replaceAll("^'(.*)'$", "$1");
            if (!attributes.path(sides[0].trim()).asText().equals(value)) return false;
        }
        return true;
    }

    // ---- Isolation trace geoprocessing service -------------------------------------------------

    private final Map<String, ObjectNode> traceResults = new HashMap<>();

    /** The service description, submitJob (the trace runs at once), job status and job results. */
    private void isolationTrace(HttpExchange ex, JsonNode network, String rest, Map<String, String> form) throws IOException {
        if (rest.isEmpty()) {
            ObjectNode info = Web.object();
            info.put("name", "IsolateNetwork");
            info.put("executionType", "esriExecutionTypeAsynchronous");
            Web.json(ex, 200, info);
        } else if (rest.equals("/submitJob")) {
            String jobId = "j" + store.nextId();
            // The trace runs to completion inside submitJob. Once the id is known, any status
            // request gives esriJobSucceeded, unlike an asynchronous ArcGIS geoprocessing service,
            // which reports the job as submitted or executing until it finishes.
            traceResults.put(jobId, trace(network, Web.JSON.readTree(form.getOrDefault("Flags", "{}")),
                    Web.JSON.readTree(form.getOrDefault("SkipLocations", "{}"))));
            ObjectNode reply = Web.object();
            reply.put("jobId", jobId);
            reply.put("jobStatus", "esriJobSubmitted");
            Web.json(ex, 200, reply);
        } else if (rest.startsWith("/jobs/") && traceResults.containsKey(rest.split("/")[2])) {
            String[] parts = rest.split("/");
            ObjectNode outputs = traceResults.get(parts[2]);
            if (parts.length == 3) {
                ObjectNode reply = Web.object();
                reply.put("jobId", parts[2]);
                reply.put("jobStatus", "esriJobSucceeded");
                ObjectNode results = reply.putObject("results");
                outputs.fieldNames().forEachRemaining(n -> results.putObject(n).put("paramUrl", "results/" + n));
                Web.json(ex, 200, reply);
            } else if (parts.length == 5 && outputs.has(parts[4])) {
                ObjectNode reply = Web.object();
                reply.put("paramName", parts[4]);
                reply.put("dataType", "GPFeatureRecordSetLayer");
                reply.set("value", outputs.get(parts[4]));
                Web.json(ex, 200, reply);
            } else {
                Web.notFound(ex);
            }
        } else {
            Web.notFound(ex);
        }
    }

    /**
     * Walks the network's mains from the one nearest the flag through their shared ends, stopping at
     * valves that are not skipped; answers the affected area (the walked mains' extent) and the hydrants
     * lying on the walked mains.
     */
    private ObjectNode trace(JsonNode network, JsonNode flags, JsonNode skips) {
        double tolerance = network.path("tolerance").asDouble(0.002);
        double[] flag = wgs84(flags.path("features").path(0).path("geometry"), flags.path("spatialReference"));
        java.util.List<double[]> skipped = new java.util.ArrayList<>();
        for (JsonNode f : skips.path("features")) skipped.add(wgs84(f.path("geometry"), skips.path("spatialReference")));
        JsonNode mains = network.path("mains");
        int start = -1;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < mains.size(); i++) {
            double d = segmentDistance(flag, point(mains.get(i).path(0)), point(mains.get(i).path(1)));
            if (d < best) { best = d; start = i; }
        }
        Set<Integer> walked = new HashSet<>();
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        if (start >= 0) queue.add(start);
        while (!queue.isEmpty()) {
            int m = queue.poll();
            if (!walked.add(m)) continue;
            for (int end = 0; end < 2; end++) {
                double[] node = point(mains.get(m).path(end));
                boolean closed = false;
                for (JsonNode valve : network.path("valves")) {
                    if (distance(node, point(valve)) > tolerance) continue;
                    closed = skipped.stream().noneMatch(s -> distance(s, point(valve)) <= tolerance);
                }
                if (closed) continue;
                for (int other = 0; other < mains.size(); other++) {
                    if (distance(node, point(mains.get(other).path(0))) <= tolerance || distance(node, point(mains.get(other).path(1))) <= tolerance) queue.add(other);
                }
            }
        }
        ObjectNode outputs = Web.object();
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int m : walked) {
            for (int end = 0; end < 2; end++) {
                double[] p = point(mains.get(m).path(end));
                box[0] = Math.min(box[0], p[0]); box[1] = Math.min(box[1], p[1]);
                box[2] = Math.max(box[2], p[0]); box[3] = Math.max(box[3], p[1]);
            }
        }
        ObjectNode area = featureSet(outputs, "Affected_Area", "esriGeometryPolygon");
        if (!walked.isEmpty()) {
            ArrayNode ring = area.withArray("features").addObject().putObject("geometry").putArray("rings").addArray();
            double[][] corners = {{box[0], box[1]}, {box[0], box[3]}, {box[2], box[3]}, {box[2], box[1]}, {box[0], box[1]}};
            for (double[] c : corners) ring.addArray().add(c[0] + (c[0] == box[0] ? -tolerance : tolerance)).add(c[1] + (c[1] == box[1] ? -tolerance : tolerance));
        }
        ObjectNode layer = store.byId("mapLayers", network.path("hydrantLayer").asLong());
        String key = network.path("hydrantKey").asText();
        ObjectNode hydrants = featureSet(outputs, "Isolated_Hydrants-" + layer.path("layerName").asText() + "-" + key, "esriGeometryPoint");
        for (JsonNode hydrant : layer.path("features")) {
            double[] p = point(hydrant.path("geometry"));
            for (int m : walked) {
                if (segmentDistance(p, point(mains.get(m).path(0)), point(mains.get(m).path(1))) > tolerance) continue;
                ObjectNode out = hydrants.withArray("features").addObject();
                out.putObject("attributes").set(key, hydrant.path("attributes").path(key));
                out.putObject("geometry").put("x", p[0]).put("y", p[1]);
                break;
            }
        }
        return outputs;
    }

    private static ObjectNode featureSet(ObjectNode outputs, String name, String geometryType) {
        ObjectNode set = outputs.putObject(name);
        set.put("geometryType", geometryType);
        set.putObject("spatialReference").put("wkid", 4326);
        set.putArray("features");
        return set;
    }

    /** [x, y] from a point ({"x","y"} or [x, y]). */
    private static double[] point(JsonNode p) {
        return p.isArray() ? new double[]{p.path(0).asDouble(), p.path(1).asDouble()} : new double[]{p.path("x").asDouble(), p.path("y").asDouble()};
    }

    /** A point in WGS84 from one in WGS84 or Web Mercator. */
    private static double[] wgs84(JsonNode geometry, JsonNode sr) {
        double[] p = point(geometry);
        int wkid = geometry.path("spatialReference").path("wkid").asInt(sr.path("latestWkid").asInt(sr.path("wkid").asInt(4326)));
        if (wkid != 3857 && wkid != 102100) return p;
        return new double[]{Math.toDegrees(p[0] / 6378137.0), Math.toDegrees(2 * Math.atan(Math.exp(p[1] / 6378137.0)) - Math.PI / 2)};
    }

    private static double distance(double[] a, double[] b) {
        return Math.hypot(a[0] - b[0], a[1] - b[1]);
    }

    private static double segmentDistance(double[] p, double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / (dx * dx + dy * dy)));
        return distance(p, new double[]{a[0] + t * dx, a[1] + t * dy});
    }

    private ObjectNode serviceJson(String serviceUrl) {
        ObjectNode service = Web.object();
        service.put("currentVersion", 10.91);
        ArrayNode layers = service.putArray("layers");
        for (JsonNode layer : store.list("mapLayers")) {
            if (!layer.path("mapService").path("restUrl").asText().equals(serviceUrl)) continue;
            ObjectNode entry = layers.addObject();
            entry.put("id", layer.path("layerIndex").asInt());
            entry.put("name", layer.path("definition").path("name").asText(layer.path("label").asText()));
            entry.put("geometryType", layer.path("definition").path("geometryType").asText());
            if (layer.path("mapService").path("syncEnabled").asBoolean()) service.put("syncEnabled", true);
            if (!service.has("fullExtent") && layer.path("definition").has("extent")) service.set("fullExtent", layer.path("definition").path("extent"));
        }
        service.putObject("spatialReference").put("wkid", 4326);
        return service;
    }

    private static ObjectNode esriError(int code, String message, String detail) {
        ObjectNode node = Web.object();
        ObjectNode error = node.putObject("error");
        error.put("code", code);
        error.put("message", message);
        ArrayNode details = error.putArray("details");
        if (detail != null) details.add(detail);
        return node;
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return Long.MIN_VALUE;
        }
    }
}
