package standin;

/*
 * Stand-in for the program's directory server (pref pk_directory_server_url, "/directory/" here):
 * looks organisations up by name; each one's url is the data server stand-in. "${tls}" in an
 * organisation's authorityUrl is the address of the sign-in stand-in's TLS server.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class DirectoryStandIn implements HttpHandler {

    private final Store store;
    private final String tlsBase;

    DirectoryStandIn(Store store, String tlsBase) {
        this.store = store;
        this.tlsBase = tlsBase;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!Web.rest(ex).equals("deployments") || !ex.getRequestMethod().equals("GET")) {
            Web.notFound(ex);
            return;
        }
        String name = Web.query(ex).getOrDefault("name", "");
        ArrayNode result = Web.array();
        synchronized (store) {
            for (JsonNode org : store.list("organisations")) {
                if (!org.path("description").asText().equalsIgnoreCase(name)) continue;
                ObjectNode copy = ((ObjectNode) org).deepCopy();
                copy.remove("subTenants");
                copy.put("authorityUrl", copy.path("authorityUrl").asText().replace("${tls}", tlsBase));
                result.add(copy);
            }
        }
        Web.json(ex, 200, result);
    }
}
