// Stand-in for the map SDK's OAuthTokenCredentialRequest: builds the sign-in URL and trades a code for a token.
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.Http;
import com.esri.arcgisruntime.internal.TaskFuture;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class OAuthTokenCredentialRequest {
    private static final String OUT_OF_BAND = "urn:ietf:wg:oauth:2.0:oob";
    private final String portalUrl;
    private final String clientId;
    private final String clientSecret;
    private final String authorizationCode;
    private final long expiration;

    public OAuthTokenCredentialRequest(String portalUrl, Credential credential, String clientId, String clientSecret,
                                       String authorizationCode, long expiration) {
        // The credential argument is dropped here, while the SDK's request uses it to reach the
        // portal.
        this.portalUrl = portalUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.authorizationCode = authorizationCode;
        this.expiration = expiration;
    }

    public static String getAuthorizationUrl(String portalUrl, String clientId, String redirectUri, long expiration) {
        String url = Http.portalBase(portalUrl) + "sharing/rest/oauth2/authorize?client_id=" + enc(clientId)
                + "&response_type=code&redirect_uri=" + enc(redirectUri == null ? OUT_OF_BAND : redirectUri);
        return expiration > 0 ? url + "&expiration=" + expiration : url;
    }

    private static String enc(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
    }

    public ListenableFuture<Credential> executeAsync() {
        return TaskFuture.run(() -> {
            OAuthConfiguration configuration = AuthenticationManager.getOAuthConfiguration(portalUrl);
            String redirectUri = configuration != null && configuration.getRedirectUri() != null
                    ? configuration.getRedirectUri() : OUT_OF_BAND;
            Map<String, String> form = new LinkedHashMap<>();
            form.put("client_id", clientId);
            if (clientSecret != null) {
                form.put("client_secret", clientSecret);
            }
            form.put("grant_type", "authorization_code");
            form.put("code", authorizationCode);
            form.put("redirect_uri", redirectUri);
            if (expiration > 0) {
                form.put("expiration", String.valueOf(expiration));
            }
            form.put("f", "json");
            JsonNode reply = Http.JSON.readTree(Http.request(Http.portalBase(portalUrl) + "sharing/rest/oauth2/token", form,
                    true, new Http.Session()));
            if (!reply.hasNonNull("access_token")) {
                throw new IllegalStateException("Authorization code refused: " + reply);
            }
            return new OAuthTokenCredential(reply.path("access_token").asText(), reply.path("refresh_token").asText(null),
                    System.currentTimeMillis() + reply.path("expires_in").asLong(1800) * 1000, clientId, portalUrl,
                    redirectUri, reply.path("username").asText(null));
        });
    }
}
