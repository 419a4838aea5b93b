// Stand-in for the map SDK's Credential: what identifies the user to a server, to and from JSON.
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.internal.Http;
import com.esri.arcgisruntime.internal.TokenSource;
import com.fasterxml.jackson.databind.JsonNode;

public abstract class Credential implements TokenSource {

    public abstract String getUsername();

    public abstract String toJson();

    /** Reads a credential written by toJson (or the same keys); null for empty input or a JSON that is not an object. */
    public static Credential fromJson(String json) {
        JsonNode node = parse(json);
        if (node == null) {
            return null;
        }
        if (node.has("access_token") || node.has("refresh_token")) {
            return OAuthTokenCredential.fromNode(node);
        }
        if (node.has("token")) {
            return UserCredential.createFromToken(node.path("token").asText(), node.path("referer").asText(null));
        }
        if (node.has("username") && node.has("password")) {
            return new UserCredential(node.path("username").asText(), node.path("password").asText());
        }
        throw new IllegalArgumentException("Not a credential: " + json);
    }

    static JsonNode parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            JsonNode node = Http.JSON.readTree(json);
            return node != null && node.isObject() ? node : null;
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Invalid credential JSON", e);
        }
    }
}
