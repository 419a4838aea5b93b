package standin;

/*
 * Stand-in for the HTTP plumbing of the program's cloud back end: request parsing and JSON replies
 * shared by the local stand-in servers (directory, data server, artifacts, attachment store,
 * sign-in service, portal).
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

final class Web {

    static final ObjectMapper JSON = new ObjectMapper();

    private Web() {
    }

    /** The decoded path below the context prefix, without leading or trailing slashes. */
    static String rest(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        String prefix = ex.getHttpContext().getPath();
        String rest = path.length() > prefix.length() ? path.substring(prefix.length()) : "";
        while (rest.startsWith("/")) rest = rest.substring(1);
        while (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
        return rest;
    }

    /** Query parameters; a key without '=' maps to "". */
    static Map<String, String> query(HttpExchange ex) {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return result;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            result.put(key, value);
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static byte[] body(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    /** The request body as JSON, or null when it is empty or not JSON. */
    static JsonNode jsonBody(HttpExchange ex) throws IOException {
        byte[] bytes = body(ex);
        if (bytes.length == 0) return null;
        try {
            return JSON.readTree(bytes);
        } catch (IOException e) {
            return null;
        }
    }

    /** Query parameters plus the fields of a form-encoded body. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> result = query(ex);
        result.putAll(parseForm(new String(body(ex), StandardCharsets.UTF_8)));
        return result;
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        if (bytes == null || bytes.length == 0) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    static void json(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json;charset=UTF-8", JSON.writeValueAsBytes(value));
    }

    static void text(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void html(HttpExchange ex, int status, String html) throws IOException {
        send(ex, status, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, null, null);
    }

    static void notFound(HttpExchange ex) throws IOException {
        json(ex, 404, error("Not found: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath()));
    }

    /** The error body the program reads from failed calls: {"errors":{"exception":...}}. */
    static ObjectNode error(String message) {
        ObjectNode node = object();
        node.putObject("errors").put("exception", message);
        return node;
    }

    static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) return auth.substring(7).trim();
        return null;
    }

    /** The user name and password of a Basic authorization header, or null. */
    static String[] basic(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static ObjectNode object() {
        return JSON.createObjectNode();
    }

    static ArrayNode array() {
        return JSON.createArrayNode();
    }

    /** A date as the program writes and reads them, e.g. 2024-05-01T08:00:00.000+0000. */
    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static String escapeHtml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Whether the long value of node equals id (numbers or numeric text). */
    static boolean sameId(JsonNode node, long id) {
        return node != null && !node.isNull() && node.asLong(Long.MIN_VALUE) == id;
    }

    /** The id of a reference that is either a bare number or an object with an "id". */
    static long refId(JsonNode node) {
        if (node == null || node.isNull()) return -1L;
        if (node.isObject()) return node.path("id").asLong(-1L);
        return node.asLong(-1L);
    }
}
