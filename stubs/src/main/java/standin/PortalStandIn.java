/*
 * Handles each portal request under the store's lock, so the code and refresh token maps and the
 * store's users are read and changed one request at a time. A code from the authorize form is
 * handed out through a redirect and redeemed once at the token endpoint for a portal token and a
 * refresh token. That refresh token can be used again and again, and each use returns only a new
 * access token.
 */
package standin;

/*
 * Stand-in for the ArcGIS portal the organisation's sign-in configuration names (ssoconfig
 * baseUrl, "/portal/" here): OAuth sign-in (authorize page, approval page with the code, token
 * endpoint), generateToken (user name and password, or a portal token exchanged for a server
 * token), the portal's self description, portal items and their data, and rest/info. Portal
 * users are the organisation's users.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class PortalStandIn implements HttpHandler {

    private static final String OOB = "urn:ietf:wg:oauth:2.0:oob";

    private final Store store;
    /** Authorization codes and refresh tokens: user name, client id (and redirect address). */
    private final Map<String, String[]> codes = new LinkedHashMap<>();
    private final Map<String, String[]> refreshTokens = new LinkedHashMap<>();

    PortalStandIn(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (store) {
                route(ex, Web.rest(ex), ex.getRequestMethod());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Web.json(ex, 500, Web.error(e.toString()));
        }
    }

    private boolean clientKnown(String clientId) {
        for (JsonNode config : store.org().path("ssoconfig")) {
            if (config.path("clientId").asText().equals(clientId)) return true;
        }
        return false;
    }

    private void route(HttpExchange ex, String path, String method) throws IOException {
        if (path.equals("rest/info") || path.equals("sharing/rest/info")) {
            ObjectNode info = Web.object();
            info.put("currentVersion", 10.91);
            info.put("owningSystemUrl", store.base + "/portal");
            ObjectNode auth = info.putObject("authInfo");
            auth.put("isTokenBasedSecurity", true);
            auth.put("tokenServicesUrl", store.base + "/portal/sharing/generateToken");
            Web.json(ex, 200, info);
        } else if (path.equals("sharing/rest/oauth2/authorize") && method.equals("GET")) {
            Web.html(ex, 200, page(Web.query(ex), null));
        } else if (path.equals("sharing/rest/oauth2/authorize") && method.equals("POST")) {
            authorize(ex, Web.form(ex));
        } else if (path.equals("sharing/oauth2/approval")) {
            String code = Web.escapeHtml(Web.query(ex).getOrDefault("code", ""));
            Web.html(ex, 200, "<!DOCTYPE html><html><head><title>SUCCESS code=" + code + "</title></head><body>"
                    + "<p>Copy this code into the application:</p><p><code>" + code + "</code></p></body></html>");
        } else if (path.equals("sharing/rest/oauth2/token") || path.equals("sharing/oauth2/token")) {
            token(ex, Web.form(ex));
        } else if (path.equals("sharing/generateToken") || path.equals("sharing/rest/generateToken")) {
            generateToken(ex, Web.form(ex));
        } else if (path.equals("sharing/rest/portals/self")) {
            self(ex);
        } else if (path.startsWith("sharing/rest/content/items/")) {
            item(ex, path.substring("sharing/rest/content/items/".length()).split("/"));
        } else {
            Web.notFound(ex);
        }
    }

    private void authorize(HttpExchange ex, Map<String, String> form) throws IOException {
        ObjectNode user = store.user(form.get("username"));
        boolean known = clientKnown(form.get("client_id"));
        if (!known || user == null || !user.path("password").asText().equals(form.get("password"))) {
            Web.html(ex, 200, page(form, known ? "Invalid username or password." : "Invalid client_id."));
            return;
        }
        // Codes carry no expiry here and stay in the map until they are redeemed, unlike the
        // public portal, whose authorization codes expire after a short time.
        String code = Jwt.random();
        String redirect = form.getOrDefault("redirect_uri", OOB);
        codes.put(code, new String[]{user.path("userName").asText(), form.get("client_id"), redirect});
        if (redirect.startsWith("http://") || redirect.startsWith("https://")) {
            Web.redirect(ex, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
        } else {
            Web.redirect(ex, store.base + "/portal/sharing/oauth2/approval?code=" + code);
        }
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String grant = form.getOrDefault("grant_type", "");
        String[] granted = null;
        if (grant.equals("authorization_code")) {
            granted = codes.remove(form.getOrDefault("code", ""));
        } else if (grant.equals("refresh_token")) {
            granted = refreshTokens.get(form.getOrDefault("refresh_token", ""));
        }
        if (granted == null || !granted[1].equals(form.get("client_id"))) {
            Web.json(ex, 400, error(400, "Invalid authorization code or refresh token."));
            return;
        }
        ObjectNode reply = Web.object();
        reply.put("access_token", store.portalToken(granted[0]));
        reply.put("expires_in", Store.TOKEN_SECONDS);
        reply.put("username", granted[0]);
        reply.put("ssl", false);
        if (grant.equals("authorization_code")) {
            String refresh = Jwt.random();
            refreshTokens.put(refresh, granted);
            reply.put("refresh_token", refresh);
        }
        Web.json(ex, 200, reply);
    }

    private void generateToken(HttpExchange ex, Map<String, String> form) throws IOException {
        String userName = null;
        if (form.containsKey("username")) {
            ObjectNode user = store.user(form.get("username"));
            if (user != null && user.path("password").asText().equals(form.get("password"))) userName = user.path("userName").asText();
        } else {
            ObjectNode claims = store.jwt.verify(form.get("token"));
            if (claims != null && "portal".equals(claims.path("iss").asText())) userName = claims.path("username").asText();
        }
        if (userName == null) {
            Web.json(ex, 200, error(400, "Unable to generate token."));
            return;
        }
        // The expiration parameter of generateToken is ignored, so every token lasts
        // Store.TOKEN_SECONDS, where the public endpoint honours a requested expiration in
        // minutes.
        String token = store.portalToken(userName);
        ObjectNode reply = Web.object();
        reply.put("token", token);
        reply.put("expires", store.jwt.verify(token).path("exp").asLong() * 1000);
        reply.put("ssl", false);
        Web.json(ex, 200, reply);
    }

    /** The portal's description, with the signed-in user when a portal token comes with it. */
    private void self(HttpExchange ex) throws IOException {
        ObjectNode claims = store.jwt.verify(Web.query(ex).get("token"));
        ObjectNode self = Web.object();
        self.put("name", "Portal of " + store.org().path("description").asText());
        self.put("portalHostname", ex.getRequestHeaders().getFirst("Host") + "/portal");
        self.put("isPortal", true);
        if (claims != null && "portal".equals(claims.path("iss").asText())) {
            ObjectNode user = store.user(claims.path("username").asText());
            ObjectNode me = self.putObject("user");
            me.put("username", claims.path("username").asText());
            if (user != null) me.put("fullName", user.path("person").path("displayName").asText(null));
        }
        Web.json(ex, 200, self);
    }

    private void item(HttpExchange ex, String[] parts) throws IOException {
        ObjectNode item = null;
        for (JsonNode candidate : store.list("portalItems")) {
            if (candidate.path("id").asText().equals(parts[0])) item = (ObjectNode) candidate;
        }
        if (item == null) {
            Web.json(ex, 200, error(400, "Item does not exist or is inaccessible."));
            return;
        }
        ObjectNode claims = store.jwt.verify(Web.query(ex).get("token"));
        boolean allowed = "public".equals(item.path("access").asText())
                || (claims != null && "portal".equals(claims.path("iss").asText()));
        if (!allowed) {
            Web.json(ex, 200, error(498, "Invalid token."));
        } else if (parts.length == 2 && parts[1].equals("data")) {
            Web.json(ex, 200, item.path("data"));
        } else if (parts.length == 1) {
            ObjectNode copy = item.deepCopy();
            copy.remove("data");
            Web.json(ex, 200, copy);
        } else {
            Web.notFound(ex);
        }
    }

    private static ObjectNode error(int code, String message) {
        ObjectNode node = Web.object();
        ObjectNode error = node.putObject("error");
        error.put("code", code);
        error.put("message", message);
        error.putArray("details");
        return node;
    }

    private static String page(Map<String, String> params, String message) {
        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (p.getKey().equals("username") || p.getKey().equals("password")) continue;
            hidden.append("<input type=\"hidden\" name=\"").append(Web.escapeHtml(p.getKey())).append("\" value=\"")
                    .append(Web.escapeHtml(p.getValue())).append("\">");
        }
        return "<!DOCTYPE html><html><head><title>Portal sign in</title></head><body><h1>Sign in to the portal</h1>"
                + (message == null ? "" : "<p style=\"color:#b00020\">" + Web.escapeHtml(message) + "</p>")
                + "<form method=\"post\">" + hidden
                + "<p><label>Username <input name=\"username\" autofocus></label></p>"
                + "<p><label>Password <input name=\"password\" type=\"password\"></label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form></body></html>";
    }
}
