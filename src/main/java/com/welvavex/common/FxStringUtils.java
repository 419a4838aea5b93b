/*
 * Joins two strings with a spaced bullet, or with nothing between them when either is empty.
 */
package com.welvavex.common;

public class FxStringUtils {
    public static String makeBulletString(String a, String b) {
        String bullet = " \u2022 ";
        if (a.isEmpty() || b.isEmpty()) {
            bullet = "";
        }
        return String.format("%s%s%s", a, bullet, b);
    }
}
