/*
 * Null-tolerant string checks: isNullOrEmpty is the same test as isEmpty, and emptyIfNull turns
 * null into "".
 */
package com.melravo.sdk.common;

public class StringUtils {
    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }
}
