package standin;

/*
 * Stand-in for the token signing of the program's cloud back end: HS256 JSON web tokens (the data
 * server's session tokens, the portal's and the sign-in service's access tokens) and signed upload
 * and download addresses, all under one key made at start.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

final class Jwt {

    private final byte[] key = new byte[32];

    Jwt() {
        new SecureRandom().nextBytes(key);
    }

    /** header.payload.signature, each part base64url without padding. */
    String sign(ObjectNode claims) {
        try {
            String header = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
            String payload = encode(Web.JSON.writeValueAsBytes(claims));
            return header + "." + payload + "." + mac(header + "." + payload);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The claims of a token this server signed that has not expired (exp in seconds), else null. */
    ObjectNode verify(String token) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length != 3) return null;
        byte[] expected = mac(parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, parts[2].getBytes(StandardCharsets.US_ASCII))) return null;
        try {
            JsonNode claims = Web.JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
            if (!(claims instanceof ObjectNode)) return null;
            long exp = claims.path("exp").asLong(0);
            if (exp != 0 && exp * 1000 < System.currentTimeMillis()) return null;
            return (ObjectNode) claims;
        } catch (Exception e) {
            return null;
        }
    }

    /** HMAC-SHA256 of text, base64url. */
    String mac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return encode(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A random opaque value (authorization codes, refresh tokens). */
    static String random() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return encode(bytes);
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
