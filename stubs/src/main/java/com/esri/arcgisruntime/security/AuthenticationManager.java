// Stand-in for the map SDK's AuthenticationManager: the global challenge handler, OAuth settings and credential cache.
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.internal.Http;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AuthenticationManager {
    private static final List<OAuthConfiguration> OAUTH_CONFIGURATIONS = new CopyOnWriteArrayList<>();
    private static volatile AuthenticationChallengeHandler handler;

    private AuthenticationManager() {
    }

    public static void setAuthenticationChallengeHandler(AuthenticationChallengeHandler challengeHandler) {
        handler = challengeHandler;
    }

    public static AuthenticationChallengeHandler getAuthenticationChallengeHandler() {
        return handler;
    }

    public static void addOAuthConfiguration(OAuthConfiguration configuration) {
        OAUTH_CONFIGURATIONS.removeIf(c -> Http.sameServer(c.getPortalUrl(), configuration.getPortalUrl()));
        OAUTH_CONFIGURATIONS.add(configuration);
    }

    /** The configuration whose portal URL the given URL starts with (scheme and case ignored), or null. */
    public static OAuthConfiguration getOAuthConfiguration(String url) {
        String target = Http.withoutScheme(url).toLowerCase(Locale.ROOT);
        for (OAuthConfiguration c : OAUTH_CONFIGURATIONS) {
            String portal = Http.withoutScheme(c.getPortalUrl()).toLowerCase(Locale.ROOT);
            if (portal.endsWith("/")) {
                portal = portal.substring(0, portal.length() - 1);
            }
            if (target.startsWith(portal)) {
                return c;
            }
        }
        return null;
    }

    public static final class CredentialCache {
        private CredentialCache() {
        }

        /** Adds the credentials of a JSON array, as written by Credential.toJson, to the cache. */
        public static void restoreFromJson(String json) {
            try {
                for (com.fasterxml.jackson.databind.JsonNode node : Http.JSON.readTree(json)) {
                    Credential credential = Credential.fromJson(node.toString());
                    if (credential != null) {
                        Http.CREDENTIAL_CACHE.removeIf(c -> Http.sameServer(c.getServerUrl(), credential.getServerUrl()));
                        Http.CREDENTIAL_CACHE.add(credential);
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalArgumentException("Invalid credential cache JSON", e);
            }
        }

        public static void clear() {
            Http.CREDENTIAL_CACHE.clear();
        }
    }
}
