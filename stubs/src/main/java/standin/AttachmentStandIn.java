package standin;

/*
 * Stand-in for the program's attachment store (global parameter ATTACHMENT_STORAGE_BASE_URL,
 * "/attachments/" here): hands out signed upload and download addresses for an attachment's global
 * id and keeps the uploaded files in memory.
 */

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class AttachmentStandIn implements HttpHandler {

    private static final class Blob {
        byte[] content;
        String contentType;
        String type;
        String name;
    }

    private final Store store;
    private final Map<String, Blob> blobs = new LinkedHashMap<>();

    AttachmentStandIn(Store store) {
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

    private String address(String globalId) {
        return store.base + "/attachments/" + globalId + "/content?sig=" + store.jwt.mac("attachment:" + globalId);
    }

    private void route(HttpExchange ex, String[] parts, String method, Map<String, String> q) throws IOException {
        if (parts.length != 2) {
            Web.notFound(ex);
            return;
        }
        String globalId = parts[0];
        if (parts[1].equals("content")) {
            // Signed addresses need no session: the signature is the permission
            if (!store.jwt.mac("attachment:" + globalId).equals(q.get("sig"))) {
                Web.json(ex, 403, Web.error("Address not valid"));
            } else if (method.equals("PUT")) {
                Blob blob = blobs.computeIfAbsent(globalId, k -> new Blob());
                blob.content = Web.body(ex);
                String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null) blob.contentType = contentType;
                String type = ex.getRequestHeaders().getFirst("x-amz-meta-type");
                if (type != null) blob.type = type;
                ObjectNode meta = store.attachments.get(globalId);
                if (meta != null) {
                    meta.put("size", blob.content.length);
                    if (blob.contentType != null) meta.put("contentType", blob.contentType);
                }
                Web.send(ex, 200, null, null);
            } else if (method.equals("GET")) {
                Blob blob = blobs.get(globalId);
                if (blob == null || blob.content == null) {
                    Web.notFound(ex);
                } else {
                    if (blob.name != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + blob.name + "\"");
                    Web.send(ex, 200, blob.contentType != null ? blob.contentType : "application/octet-stream", blob.content);
                }
            } else {
                Web.notFound(ex);
            }
            return;
        }
        if (store.session(Web.bearer(ex)) == null) {
            Web.json(ex, 401, Web.error("A valid session token is required."));
            return;
        }
        if (parts[1].equals("uploadUrl") && method.equals("GET")) {
            Blob blob = blobs.computeIfAbsent(globalId, k -> new Blob());
            if (q.containsKey("name")) blob.name = q.get("name");
            if (q.containsKey("contentType")) blob.contentType = q.get("contentType");
            if (q.containsKey("type")) blob.type = q.get("type");
            ObjectNode reply = Web.object();
            reply.put("url", address(globalId));
            Web.json(ex, 200, reply);
        } else if (parts[1].equals("downloadUrl") && method.equals("GET")) {
            Blob blob = blobs.get(globalId);
            if (blob == null || blob.content == null) {
                Web.notFound(ex);
            } else {
                ObjectNode reply = Web.object();
                reply.put("url", address(globalId));
                Web.json(ex, 200, reply);
            }
        } else {
            Web.notFound(ex);
        }
    }
}
