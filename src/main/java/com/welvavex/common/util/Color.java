/*
 * Turns colour text into packed ARGB ints and packs components into them. Hex text is parsed
 * directly, and any other text is looked up, ignoring case, in a fixed table of names.
 */
package com.welvavex.common.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Colours as ints packed alpha, red, green, blue (0xAARRGGBB).
 */
public final class Color {

    /**
     * Filled once when the class loads; some names share a value, such as gray and grey.
     */
    private static final Map<String, Integer> NAMED = new HashMap<>();

    static {
        NAMED.put("black", 0xFF000000);
        NAMED.put("darkgray", 0xFF444444);
        NAMED.put("darkgrey", 0xFF444444);
        NAMED.put("gray", 0xFF888888);
        NAMED.put("grey", 0xFF888888);
        NAMED.put("lightgray", 0xFFCCCCCC);
        NAMED.put("lightgrey", 0xFFCCCCCC);
        NAMED.put("white", 0xFFFFFFFF);
        NAMED.put("red", 0xFFFF0000);
        NAMED.put("green", 0xFF00FF00);
        NAMED.put("blue", 0xFF0000FF);
        NAMED.put("yellow", 0xFFFFFF00);
        NAMED.put("cyan", 0xFF00FFFF);
        NAMED.put("magenta", 0xFFFF00FF);
        NAMED.put("aqua", 0xFF00FFFF);
        NAMED.put("fuchsia", 0xFFFF00FF);
        NAMED.put("lime", 0xFF00FF00);
        NAMED.put("maroon", 0xFF800000);
        NAMED.put("navy", 0xFF000080);
        NAMED.put("olive", 0xFF808000);
        NAMED.put("purple", 0xFF800080);
        NAMED.put("silver", 0xFFC0C0C0);
        NAMED.put("teal", 0xFF008080);
    }

    private Color() {
    }

    /**
     * Parses "#RRGGBB" (opaque), "#AARRGGBB" or a colour name such as "red".
     *
     * @throws IllegalArgumentException if the text is none of these
     */
    public static int parseColor(String colorString) {
        // Needs exactly 6 or 8 hex digits after '#'. Text such as "#FFF" or "FF0000" goes on to
        // the name lookup and then throws.
        if (colorString != null && colorString.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) {
            // Parsed as a long because 8 digits such as "80FF0000" are larger than
            // Integer.MAX_VALUE.
            long value = Long.parseLong(colorString.substring(1), 16);
            if (colorString.length() == 7) {
                // Six digits carry no alpha, so full alpha is added: "#FF0000" gives 0xFFFF0000.
                value |= 0xFF000000L;
            }
            // The cast keeps the low 32 bits, so an alpha of 0x80 or more gives a negative int.
            return (int) value;
        } else if (colorString != null) {
            Integer named = NAMED.get(colorString.toLowerCase(Locale.ROOT));
            if (named != null) {
                return named;
            }
        }
        throw new IllegalArgumentException("Unknown color: " + colorString);
    }

    /**
     * Packs the four components, each 0-255.
     */
    public static int argb(int alpha, int red, int green, int blue) {
        // Values are not masked, so a component above 255 overlaps the next one's bits; for
        // example, blue 256 sets the lowest green bit.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}
