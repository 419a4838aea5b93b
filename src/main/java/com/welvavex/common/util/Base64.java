package com.welvavex.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text for bytes and back, handed on to java.util.Base64.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Standard alphabet, with padding.
     */
    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Accepts the standard and the URL-safe alphabet, with or without padding, and ignores
     * whitespace such as line breaks.
     *
     * @return the bytes, or null (logged) when the text is not Base64
     */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        String normalized = text.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        try {
            return java.util.Base64.getDecoder().decode(normalized.getBytes(StandardCharsets.US_ASCII));
        } catch (IllegalArgumentException e) {
            LogUtils.e("Invalid Base64 text: " + e.getMessage(), e);
            return null;
        }
    }
}
