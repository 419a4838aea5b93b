package com.welvavex.common.sqlite.database;

import java.text.DecimalFormat;

/**
 * Text checks and formatting.
 */
public final class TextUtils {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private TextUtils() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * True for what a script gives back when it has no value: null, "", "null" or "undefined".
     */
    public static boolean isEmptyJavascript(String text) {
        return isEmpty(text) || "null".equals(text) || "undefined".equals(text);
    }

    /**
     * A byte count in the largest unit (of 1024) that keeps it at 1 or more, with at most one
     * decimal, e.g. 1536 gives "1.5 KB" and 0 gives "0 B".
     */
    public static String readableDataSize(long size) {
        if (size <= 0) {
            return "0 " + SIZE_UNITS[0];
        }
        int unit = Math.min((int) (Math.log(size) / Math.log(1024)), SIZE_UNITS.length - 1);
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, unit)) + " " + SIZE_UNITS[unit];
    }
}
