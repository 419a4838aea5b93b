package standin;

/*
 * Stand-in for the program's artifact server (global parameter Application_Service_UpdatesUrl,
 * "/artifacts/" here): lists artifacts by platform and organisational unit, serves their content
 * under transfers/<id> with byte ranges, and takes uploads (signed upload address + PUT, or the
 * older multipart POST to transfers), which become artifacts of their own. A seeded geoid grid is
 * built here from its description (see geoidGrid).
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ArtifactStandIn implements HttpHandler {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final Store store;
    /** Upload addresses handed out and not used yet, by upload id. */
    private final Map<String, ObjectNode> pendingUploads = new LinkedHashMap<>();

    ArtifactStandIn(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (store) {
                route(ex, Web.rest(ex).split("/"), ex.getRequestMethod(), Web.query(ex));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Web.json(ex, 500, Web.error(e.toString()));
        }
    }

    private void route(HttpExchange ex, String[] parts, String method, Map<String, String> q) throws IOException {
        // The signed upload target needs no session: the signature is the permission
        if (parts.length == 4 && parts[0].equals("artifacts") && parts[1].equals("uploads") && parts[3].equals("content")
                && method.equals("PUT")) {
            putUpload(ex, parts[2], q.get("sig"));
            return;
        }
        // So is a signed download address, as handed out with an artifact's refreshed details
        if (parts.length == 2 && parts[0].equals("transfers") && method.equals("GET") && q.containsKey("sig")) {
            if (store.jwt.mac("download:" + parts[1]).equals(q.get("sig"))) download(ex, parseLong(parts[1]));
            else Web.json(ex, 403, Web.error("Bad signature"));
            return;
        }
        String user = authenticate(ex);
        if (user == null) {
            Web.json(ex, 401, Web.error("Authentication required"));
            return;
        }
        if (parts[0].equals("artifacts") && parts.length == 1 && method.equals("GET")) {
            Web.json(ex, 200, list(q));
        } else if (parts[0].equals("artifacts") && parts.length == 3 && parts[1].equals("uploads") && method.equals("GET")) {
            String uploadId = Jwt.random();
            ObjectNode pending = Web.object();
            pending.put("name", q.getOrDefault("name", parts[2]));
            pending.put("contentType", q.getOrDefault("content-type", "application/octet-stream"));
            pending.put("type", q.getOrDefault("type", ""));
            pending.put("platforms", q.getOrDefault("platforms", ""));
            pending.put("uploadedBy", user);
            pendingUploads.put(uploadId, pending);
            ObjectNode reply = Web.object();
            reply.put("url", store.base + "/artifacts/artifacts/uploads/" + uploadId + "/content?sig=" + store.jwt.mac("upload:" + uploadId));
            Web.json(ex, 200, reply);
        } else if (parts[0].equals("artifacts") && parts.length == 2 && method.equals("GET")) {
            ObjectNode artifact = store.artifacts.get(parseLong(parts[1]));
            if (artifact == null) Web.notFound(ex);
            else Web.json(ex, 200, artifact.deepCopy().put("url", store.base + "/artifacts/transfers/" + parts[1]
                    + "?sig=" + store.jwt.mac("download:" + parts[1])));
        } else if (parts[0].equals("transfers") && parts.length == 2 && method.equals("GET")) {
            download(ex, parseLong(parts[1]));
        } else if (parts[0].equals("transfers") && parts.length == 1 && method.equals("POST")) {
            multipartUpload(ex, q, user);
        } else {
            Web.notFound(ex);
        }
    }

    /** The user name of a valid session token, or of Basic credentials of a seeded user. */
    private String authenticate(HttpExchange ex) {
        ObjectNode claims = store.session(Web.bearer(ex));
        if (claims != null) return claims.path("userName").asText();
        String[] basic = Web.basic(ex);
        if (basic != null) {
            ObjectNode user = store.user(basic[0]);
            if (user != null && user.path("password").asText().equals(basic[1])) return user.path("userName").asText();
        }
        return null;
    }

    private ArrayNode list(Map<String, String> q) {
        String platform = q.getOrDefault("platform", "");
        Set<String> orgUnits = new HashSet<>(Arrays.asList(q.getOrDefault("orgUnits", "").split(",")));
        ArrayNode result = Web.array();
        for (ObjectNode artifact : store.artifacts.values()) {
            if (!matches(artifact.path("platforms"), Set.of(platform))) continue;
            if (!matches(artifact.path("orgUnits"), orgUnits)) continue;
            result.add(artifact);
        }
        return result;
    }

    /** An empty list matches everything; otherwise one of its values must be wanted. */
    private static boolean matches(JsonNode list, Set<String> wanted) {
        if (list.size() == 0) return true;
        for (JsonNode value : list) if (wanted.contains(value.asText())) return true;
        return false;
    }

    private void download(HttpExchange ex, long id) throws IOException {
        byte[] content = store.artifactContent.get(id);
        if (content == null) {
            Web.notFound(ex);
            return;
        }
        ObjectNode artifact = store.artifacts.get(id);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + artifact.path("name").asText() + "\"");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            int start = Integer.parseInt(m.group(1));
            int end = m.group(2).isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(m.group(2)), content.length - 1);
            if (start >= content.length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
                Web.send(ex, 416, null, null);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
            Web.send(ex, 206, "application/octet-stream", Arrays.copyOfRange(content, start, end + 1));
        } else {
            Web.send(ex, 200, "application/octet-stream", content);
        }
    }

    private void putUpload(HttpExchange ex, String uploadId, String sig) throws IOException {
        ObjectNode pending = pendingUploads.get(uploadId);
        if (pending == null || sig == null || !sig.equals(store.jwt.mac("upload:" + uploadId))) {
            Web.json(ex, 403, Web.error("Upload address not valid"));
            return;
        }
        pendingUploads.remove(uploadId);
        String name = ex.getRequestHeaders().getFirst("x-amz-meta-name");
        String type = ex.getRequestHeaders().getFirst("x-amz-meta-type");
        String platforms = ex.getRequestHeaders().getFirst("x-amz-meta-platforms");
        ObjectNode artifact = addArtifact(Web.body(ex), name != null ? name : pending.path("name").asText(),
                type != null ? type : pending.path("type").asText(),
                platforms != null ? platforms : pending.path("platforms").asText(), pending.path("uploadedBy").asText());
        Web.json(ex, 200, artifact);
    }

    /** The older upload service: multipart/form-data with one "file" part. */
    private void multipartUpload(HttpExchange ex, Map<String, String> q, String user) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            Web.json(ex, 400, Web.error("multipart/form-data with a boundary expected"));
            return;
        }
        byte[] body = Web.body(ex);
        byte[] delimiter = ("--" + contentType.substring(at + "boundary=".length()).replace("\"", "").trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        int partStart = indexOf(body, delimiter, 0);
        while (partStart >= 0) {
            int headersStart = partStart + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), delimiter), headersStart);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find() && name.group(1).equals("file")) {
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
                String fileName = file.find() ? file.group(1) : "upload";
                ObjectNode artifact = addArtifact(content, fileName, "7", "", q.getOrDefault("username", user));
                artifact.put("deployment", q.getOrDefault("deployment", ""));
                Web.json(ex, 200, artifact);
                return;
            }
            partStart = next + 2;
        }
        Web.json(ex, 400, Web.error("No \"file\" part in the upload"));
    }

    private ObjectNode addArtifact(byte[] content, String name, String type, String platforms, String uploadedBy) {
        long id = store.nextId();
        ObjectNode artifact = Web.object();
        artifact.put("id", id);
        artifact.put("name", name);
        artifact.put("description", name);
        artifact.put("active", true);
        artifact.put("releaseVersion", Web.iso(System.currentTimeMillis()).substring(0, 10).replace("-", "."));
        artifact.put("size", content.length);
        artifact.putObject("type").put("id", parseLong(type));
        artifact.put("external", false);
        ArrayNode platformList = artifact.putArray("platforms");
        for (String p : platforms.split(",")) if (!p.trim().isEmpty()) platformList.add(parseLong(p.trim()));
        artifact.putArray("orgUnits");
        artifact.put("uploadedBy", uploadedBy);
        store.artifacts.put(id, artifact);
        store.artifactContent.put(id, content);
        return artifact;
    }

    /**
     * The geoid grid file that the program's GeoidHandler reads, built from the seed's description:
     * the south-west node ("south", "west"), the node spacing in degrees ("spacing") and the
     * undulations in metres ("undulations", rows from south to north, each from west to east).
     * Little endian: a 146-byte header (its own length, the 14-byte file id, the 32-byte name, the
     * bounds, spacings and node counts with latitude before longitude, two unused doubles, the
     * missing value, the scalar, the interpolation window, and the flags for latitude/longitude,
     * bilinear, float data and both axes ascending), then the nodes as floats, row by row.
     */
    static byte[] geoidGrid(String name, JsonNode grid) {
        JsonNode rows = grid.path("undulations");
        int yItems = rows.size();
        int xItems = rows.path(0).size();
        double south = grid.path("south").asDouble();
        double west = grid.path("west").asDouble();
        double spacing = grid.path("spacing").asDouble();
        ByteBuffer file = ByteBuffer.allocate(146 + 4 * xItems * yItems).order(ByteOrder.LITTLE_ENDIAN);
        file.putShort((short) 146);
        file.put(Arrays.copyOf("TNL GRID FILE".getBytes(StandardCharsets.US_ASCII), 14));
        file.put(Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 32));
        file.putDouble(south).putDouble(south + spacing * (yItems - 1));
        file.putDouble(west).putDouble(west + spacing * (xItems - 1));
        file.putDouble(spacing).putDouble(spacing);
        file.putInt(yItems).putInt(xItems);
        file.putDouble(0).putDouble(0).putDouble(-9999).putDouble(1);
        file.putShort((short) 2);
        file.put(new byte[] {0, 0, 0x02, 0x08, 0x01, 0x01, 0, 0});
        for (JsonNode row : rows) {
            for (JsonNode undulation : row) file.putFloat(undulation.floatValue());
        }
        return file.array();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return -1L;
        }
    }
}
