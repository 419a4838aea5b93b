package com.welvavex.common;

/**
 * Shortens text for display.
 */
public class Ellipsize {

    private static final String ELLIPSIS = "\u2026";

    /**
     * Text longer than maxLength is cut and ends with an ellipsis, so the result is maxLength
     * characters long; for example ("abcdef", 4) gives "abc…". Null and shorter text come back
     * unchanged.
     */
    public static String ellipsize(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        if (maxLength <= 0) {
            return "";
        }
        return text.substring(0, maxLength - 1) + ELLIPSIS;
    }
}
