package com.welvavex.util.android;

/**
 * Number helpers.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * Negative, zero or positive as lhs is less than, equal to or greater than rhs.
     */
    public static int compare(int lhs, int rhs) {
        return Integer.compare(lhs, rhs);
    }
}
