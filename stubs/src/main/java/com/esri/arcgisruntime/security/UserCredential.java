// Stand-in for the map SDK's UserCredential: a user name and password, or a token got elsewhere.
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserCredential extends Credential {
    private final String username;
    private final String password;
    private final String referer;
    private volatile String token;
    private volatile long tokenExpires = Long.MAX_VALUE;

    public UserCredential(String username, String password) {
        this(username, password, null, null);
    }

    private UserCredential(String username, String password, String token, String referer) {
        this.username = username;
        this.password = password;
        this.token = token;
        this.referer = referer;
    }

    public static UserCredential createFromToken(String token, String referer) {
        return new UserCredential(null, null, token, referer);
    }

    @Override
    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getReferer() {
        return referer;
    }

    @Override
    public String getServerUrl() {
        return referer;
    }

    /** A given token is used as it is; a user name and password get a token from the server's token service. */
    @Override
    public synchronized String tokenFor(String url) throws Exception {
        if (token != null && (password == null || System.currentTimeMillis() < tokenExpires)) {
            return token;
        }
        if (username == null || password == null) {
            return null;
        }
        String service = Http.tokenServiceUrl(url);
        if (service == null) {
            return null;
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("username", username);
        form.put("password", password);
        form.put("client", "requestip");
        form.put("expiration", "60");
        form.put("f", "json");
        JsonNode reply = Http.JSON.readTree(Http.request(service, form, true, new Http.Session()));
        token = reply.path("token").asText(null);
        tokenExpires = reply.path("expires").asLong(System.currentTimeMillis() + 3_600_000L) - 60_000L;
        return token;
    }

    @Override
    public String toJson() {
        ObjectNode node = Http.JSON.createObjectNode();
        if (username != null) {
            node.put("username", username);
            node.put("password", password);
        } else {
            node.put("token", token);
            node.put("referer", referer);
        }
        return node.toString();
    }
}
