// Stand-in for the map SDK's OAuthTokenCredential: an OAuth access token that can be refreshed at its portal.
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class OAuthTokenCredential extends Credential {
    private volatile String accessToken;
    private volatile String refreshToken;
    private volatile long expiration;
    private final String clientId;
    private final String portalUrl;
    private final String redirectUri;
    private final String username;

    OAuthTokenCredential(String accessToken, String refreshToken, long expiration, String clientId, String portalUrl,
                         String redirectUri, String username) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiration = expiration;
        this.clientId = clientId;
        this.portalUrl = portalUrl;
        this.redirectUri = redirectUri;
        this.username = username;
    }

    /** An expiration that the JSON does not give counts as passed, so the token is refreshed before use. */
    static OAuthTokenCredential fromNode(JsonNode node) {
        long expiration = node.has("expiration") ? node.path("expiration").asLong()
                : node.has("expires_in") ? System.currentTimeMillis() + node.path("expires_in").asLong() * 1000 : 0L;
        return new OAuthTokenCredential(node.path("access_token").asText(null), node.path("refresh_token").asText(null),
                expiration, node.path("clientId").asText(null), node.path("portalUrl").asText(null),
                node.path("redirectUri").asText(null), node.path("username").asText(null));
    }

    public static OAuthTokenCredential fromJson(String json) {
        JsonNode node = parse(json);
        return node == null || !(node.has("access_token") || node.has("refresh_token")) ? null : fromNode(node);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Calendar getExpiration() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(expiration);
        return calendar;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getServerUrl() {
        return portalUrl;
    }

    /** Exchanges the refresh token at the portal for a new access token, which it returns. */
    public synchronized String refreshToken() throws Exception {
        if (refreshToken == null || portalUrl == null) {
            throw new IllegalStateException("No refresh token or portal to refresh at");
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("client_id", clientId);
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", refreshToken);
        form.put("f", "json");
        JsonNode reply = Http.JSON.readTree(Http.request(Http.portalBase(portalUrl) + "sharing/rest/oauth2/token", form,
                true, new Http.Session()));
        if (!reply.hasNonNull("access_token")) {
            throw new IllegalStateException("Token refresh refused: " + reply);
        }
        accessToken = reply.path("access_token").asText();
        refreshToken = reply.path("refresh_token").asText(refreshToken);
        expiration = System.currentTimeMillis() + reply.path("expires_in").asLong(1800) * 1000;
        return accessToken;
    }

    @Override
    public String tokenFor(String url) throws Exception {
        if (System.currentTimeMillis() >= expiration && refreshToken != null) {
            refreshToken();
        }
        return accessToken;
    }

    @Override
    public String toJson() {
        ObjectNode node = Http.JSON.createObjectNode();
        node.put("access_token", accessToken);
        node.put("refresh_token", refreshToken);
        node.put("expiration", expiration);
        node.put("clientId", clientId);
        node.put("portalUrl", portalUrl);
        node.put("redirectUri", redirectUri);
        node.put("username", username);
        return node.toString();
    }
}
