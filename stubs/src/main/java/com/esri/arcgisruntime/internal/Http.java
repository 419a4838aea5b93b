// Stand-in helper for the map SDK: REST requests with tokens, server errors, and sign-in challenges.
package com.esri.arcgisruntime.internal;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.io.JsonEmbeddedException;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.security.AuthenticationChallenge;
import com.esri.arcgisruntime.security.AuthenticationChallengeHandler;
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse;
import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.arcgisruntime.security.Credential;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public final class Http {
    public static final ObjectMapper JSON = new ObjectMapper();
    public static final List<Credential> CREDENTIAL_CACHE = new CopyOnWriteArrayList<>();
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(30)).build();

    /** What an object sends with its requests: its credential and request configuration. */
    public static final class Session {
        public volatile Credential credential;
        public volatile RequestConfiguration configuration;
    }

    private Http() {
    }

    /** GET of a REST resource as JSON (f=json is added). */
    public static JsonNode json(String url, Map<String, String> params, Session session) throws Exception {
        Map<String, String> all = new LinkedHashMap<>(params == null ? Map.of() : params);
        all.put("f", "json");
        return JSON.readTree(request(url, all, false, session));
    }

    public static JsonNode json(String url, Session session) throws Exception {
        return json(url, null, session);
    }

    public static byte[] request(String url, Map<String, String> params, boolean post, Session session) throws Exception {
        for (int attempt = 0; ; attempt++) {
            Credential credential = session.credential != null ? session.credential : cached(url);
            Map<String, String> all = new LinkedHashMap<>(params == null ? Map.of() : params);
            String token = credential == null ? null : credential.tokenFor(url);
            if (token != null) {
                all.put("token", token);
            }
            String query = all.entrySet().stream()
                    .map(e -> enc(e.getKey()) + "=" + enc(e.getValue()))
                    .collect(Collectors.joining("&"));
            HttpRequest.Builder builder;
            if (post) {
                builder = HttpRequest.newBuilder(URI.create(url))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(query));
            } else {
                String full = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
                builder = HttpRequest.newBuilder(URI.create(full)).GET();
            }
            builder.timeout(Duration.ofSeconds(60));
            RequestConfiguration configuration = session.configuration;
            if (configuration != null) {
                configuration.getHeaders().forEach(builder::setHeader);
            }
            HttpResponse<byte[]> response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
            byte[] body = response.body();
            int status = response.statusCode();
            JsonNode error = errorOf(body);
            int code = error != null ? error.path("code").asInt(status) : status;
            String message = error != null ? error.path("message").asText("Server error " + code) : "HTTP " + status + " from " + url;
            if (code == 401 || code == 403 || code == 498 || code == 499) {
                if (attempt >= 3 || (configuration != null && !configuration.isIssueAuthenticationChallenge())
                        || AuthenticationManager.getAuthenticationChallengeHandler() == null) {
                    throw new JsonEmbeddedException(code, message);
                }
                session.credential = challenge(url, new JsonEmbeddedException(code, message));
                continue;
            }
            if (error != null || status >= 400) {
                throw new ArcGISRuntimeException(code, ArcGISRuntimeException.ErrorDomain.ARCGIS_SERVER, message,
                        error != null ? new JsonEmbeddedException(code, message) : null);
            }
            return body;
        }
    }

    /**
     * Asks the challenge handler for a credential for the URL. A cancel throws a CancellationException whose
     * cause is the server's error (or null).
     */
    public static Credential challenge(String url, JsonEmbeddedException serverError) {
        AuthenticationChallengeHandler handler = AuthenticationManager.getAuthenticationChallengeHandler();
        AuthenticationChallenge.Type type = AuthenticationManager.getOAuthConfiguration(url) != null
                ? AuthenticationChallenge.Type.OAUTH_CREDENTIAL_CHALLENGE : AuthenticationChallenge.Type.USER_CREDENTIAL_CHALLENGE;
        AuthenticationChallengeResponse response = handler == null ? null
                : handler.handleChallenge(new AuthenticationChallenge(() -> url, type));
        if (response == null || response.getAction() != AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL
                || !(response.getParameter() instanceof Credential)) {
            CancellationException cancelled = new CancellationException("Sign-in cancelled for " + url);
            cancelled.initCause(serverError);
            throw cancelled;
        }
        return (Credential) response.getParameter();
    }

    private static JsonNode errorOf(byte[] body) {
        int i = 0;
        while (i < body.length && Character.isWhitespace(body[i])) {
            i++;
        }
        if (i >= body.length || body[i] != '{' || body.length > 1_000_000) {
            return null;
        }
        try {
            JsonNode node = JSON.readTree(body);
            JsonNode error = node.get("error");
            return error != null && error.isObject() ? error : null;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private static Credential cached(String url) {
        for (Credential c : CREDENTIAL_CACHE) {
            if (c.getServerUrl() != null && sameServer(c.getServerUrl(), url)) {
                return c;
            }
        }
        return null;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    public static String withoutScheme(String url) {
        String s = url == null ? "" : url.trim();
        int i = s.indexOf("://");
        return i >= 0 ? s.substring(i + 3) : s;
    }

    /** Same host (and port), whatever the scheme, path and case. */
    public static boolean sameServer(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String ha = withoutScheme(a).toLowerCase(Locale.ROOT).split("/", 2)[0];
        String hb = withoutScheme(b).toLowerCase(Locale.ROOT).split("/", 2)[0];
        return ha.equals(hb);
    }

    /** The portal URL with a trailing slash. */
    public static String portalBase(String portalUrl) {
        return portalUrl.endsWith("/") ? portalUrl : portalUrl + "/";
    }

    /** The token service of the server behind a REST URL, found through its rest/info (null when it has none). */
    public static String tokenServiceUrl(String url) throws Exception {
        int sharing = url.indexOf("/sharing/");
        if (sharing >= 0) {
            return url.substring(0, sharing) + "/sharing/rest/generateToken";
        }
        int rest = url.indexOf("/rest/");
        if (rest < 0) {
            return null;
        }
        JsonNode info = json(url.substring(0, rest) + "/rest/info", new Session());
        return info.path("authInfo").path("tokenServicesUrl").asText(null);
    }
}
