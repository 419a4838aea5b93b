/*
 * Serves one handler on two servers, the plain one under /sso/ and a TLS one at its root, and
 * base() builds addresses from whichever server received the request. Each request runs under the
 * store's lock. A successful sign-in form stores a one-use code with its user, client and redirect
 * address. The token endpoint trades that code, or a refresh token that can be reused, for HS256
 * access and id tokens signed with the store's key and a new refresh token.
 */
package standin;

/*
 * Stand-in for the organisation's Azure-style sign-in service (organisation authorityUrl,
 * "/sso/" here): a sign-in page that returns an authorization code to the redirect address, the
 * token endpoint (authorization code and refresh token grants) and authority discovery, laid out
 * as <tenant>/oauth2/authorize, <tenant>/oauth2/token and common/discovery/instance below /sso/,
 * and the same at the root of a second, TLS server (the sign-in library takes only https
 * authorities), whose certificate for 127.0.0.1 and localhost is in stubs/tls.
 * Users are the organisation's users; their sign-in name is user@tenant.
 */

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

final class SignInStandIn implements HttpHandler {

    private final Store store;
    /** Authorization codes and refresh tokens handed out, with the user and client they are for. */
    private final Map<String, String[]> codes = new LinkedHashMap<>();
    private final Map<String, String[]> refreshTokens = new LinkedHashMap<>();

    SignInStandIn(Store store) {
        this.store = store;
    }

    /** Serves this sign-in service also over TLS, at the root of a new server on 127.0.0.1:port (0 = any free port). */
    HttpsServer overTls(Path keyStore, int port, Filter log) throws IOException {
        char[] password = "standin".toCharArray();
        try (InputStream in = Files.newInputStream(keyStore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", this).getFilters().add(log);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            return server;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (store) {
                route(ex, Web.rest(ex).split("/"), ex.getRequestMethod());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Web.json(ex, 500, Web.error(e.toString()));
        }
    }

    private String tenant() {
        return store.org().path("tenant").asText();
    }

    /** This service's address as the request reached it: /sso on the plain server, the root over TLS. */
    private static String base(HttpExchange ex) {
        String context = ex.getHttpContext().getPath();
        return (ex instanceof HttpsExchange ? "https" : "http") + "://127.0.0.1:" + ex.getLocalAddress().getPort()
                + context.substring(0, context.length() - 1);
    }

    private void route(HttpExchange ex, String[] parts, String method) throws IOException {
        if (parts.length == 3 && parts[0].equals("common") && parts[1].equals("discovery") && parts[2].equals("instance")) {
            String endpoint = Web.query(ex).getOrDefault("authorization_endpoint", "");
            if (endpoint.contains("/" + tenant() + "/oauth2/authorize")) {
                ObjectNode reply = Web.object();
                reply.put("tenant_discovery_endpoint", base(ex) + "/" + tenant() + "/.well-known/openid-configuration");
                Web.json(ex, 200, reply);
            } else {
                Web.json(ex, 400, oauthError("invalid_instance", "Unknown authority " + endpoint));
            }
            return;
        }
        if (parts.length < 2 || !parts[0].equals(tenant())) {
            Web.notFound(ex);
            return;
        }
        String rest = parts.length == 3 ? parts[1] + "/" + parts[2] : parts[1];
        if (rest.equals(".well-known/openid-configuration")) {
            ObjectNode reply = Web.object();
            reply.put("issuer", base(ex) + "/" + tenant() + "/");
            reply.put("authorization_endpoint", base(ex) + "/" + tenant() + "/oauth2/authorize");
            reply.put("token_endpoint", base(ex) + "/" + tenant() + "/oauth2/token");
            Web.json(ex, 200, reply);
        } else if (rest.equals("oauth2/authorize") && method.equals("GET")) {
            Web.html(ex, 200, page(Web.query(ex), null));
        } else if (rest.equals("oauth2/authorize") && method.equals("POST")) {
            Map<String, String> form = Web.form(ex);
            String name = form.getOrDefault("username", "");
            ObjectNode user = store.user(name.endsWith("@" + tenant()) ? name.substring(0, name.lastIndexOf('@')) : name);
            boolean clientKnown = store.org().path("clientId").asText().equals(form.get("client_id"));
            if (!clientKnown || user == null || !user.path("password").asText().equals(form.get("password"))) {
                Web.html(ex, 200, page(form, clientKnown ? "The user name or password is incorrect." : "Unknown client."));
                return;
            }
            String code = Jwt.random();
            codes.put(code, new String[]{user.path("userName").asText(), form.get("client_id"), form.getOrDefault("redirect_uri", "")});
            String redirect = form.getOrDefault("redirect_uri", "");
            String state = form.containsKey("state") ? "&state=" + URLEncoder.encode(form.get("state"), StandardCharsets.UTF_8) : "";
            Web.redirect(ex, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + state);
        } else if (rest.equals("oauth2/token") && method.equals("POST")) {
            token(ex, Web.form(ex));
        } else {
            Web.notFound(ex);
        }
    }

    /**
     * No client secret or PKCE code verifier is checked here, unlike Azure AD, which rejects a
     * code sent with a challenge if it is redeemed without the matching verifier.
     */
    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String grant = form.getOrDefault("grant_type", "");
        String[] granted;
        if (grant.equals("authorization_code")) {
            granted = codes.remove(form.getOrDefault("code", ""));
            if (granted != null && !granted[2].equals(form.getOrDefault("redirect_uri", granted[2]))) granted = null;
        } else if (grant.equals("refresh_token")) {
            granted = refreshTokens.get(form.getOrDefault("refresh_token", ""));
        } else {
            Web.json(ex, 400, oauthError("unsupported_grant_type", "Grant type " + grant + " is not supported."));
            return;
        }
        if (granted == null || !granted[1].equals(form.get("client_id"))) {
            Web.json(ex, 400, oauthError("invalid_grant", "The code or refresh token is not valid."));
            return;
        }
        ObjectNode user = store.user(granted[0]);
        String resource = form.getOrDefault("resource", store.org().path("ssoResource").asText());
        long now = System.currentTimeMillis() / 1000;
        ObjectNode claims = Web.object();
        claims.put("iss", "sso");
        claims.put("aud", resource);
        claims.put("tid", tenant());
        claims.put("upn", user.path("userName").asText() + "@" + tenant());
        claims.put("unique_name", user.path("userName").asText() + "@" + tenant());
        claims.put("oid", String.valueOf(user.path("id").asLong()));
        claims.put("given_name", user.path("person").path("first").asText());
        claims.put("family_name", user.path("person").path("last").asText());
        claims.put("name", user.path("person").path("displayName").asText());
        claims.put("iat", now);
        claims.put("exp", now + Store.TOKEN_SECONDS);
        String refresh = Jwt.random();
        refreshTokens.put(refresh, granted);
        ObjectNode reply = Web.object();
        reply.put("token_type", "Bearer");
        reply.put("access_token", store.jwt.sign(claims));
        ObjectNode idClaims = claims.deepCopy();
        idClaims.put("aud", granted[1]);
        reply.put("id_token", store.jwt.sign(idClaims));
        reply.put("refresh_token", refresh);
        reply.put("expires_in", String.valueOf(Store.TOKEN_SECONDS));
        reply.put("expires_on", String.valueOf(now + Store.TOKEN_SECONDS));
        reply.put("resource", resource);
        reply.put("scope", "user_impersonation");
        Web.json(ex, 200, reply);
    }

    private static ObjectNode oauthError(String error, String description) {
        ObjectNode node = Web.object();
        node.put("error", error);
        node.put("error_description", description);
        return node;
    }

    /** The sign-in page; the request's parameters travel on as hidden fields. */
    private static String page(Map<String, String> params, String message) {
        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (p.getKey().equals("username") || p.getKey().equals("password")) continue;
            hidden.append("<input type=\"hidden\" name=\"").append(Web.escapeHtml(p.getKey())).append("\" value=\"")
                    .append(Web.escapeHtml(p.getValue())).append("\">");
        }
        return "<!DOCTYPE html><html><head><title>Sign in</title></head><body><h1>Sign in</h1>"
                + (message == null ? "" : "<p style=\"color:#b00020\">" + Web.escapeHtml(message) + "</p>")
                + "<form method=\"post\">" + hidden
                + "<p><label>User name <input name=\"username\" autofocus></label></p>"
                + "<p><label>Password <input name=\"password\" type=\"password\"></label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form></body></html>";
    }
}
