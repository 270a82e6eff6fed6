/*
 * isEmpty is true for null or zero length, but false for blank strings.
 */
package com.torrotix.commons.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }
}
