package com.melravo.sdk.common;

/**
 * Debug settings, read from system properties that a run or a test sets:
 * "melravo.server" points the SDK at another server (e.g. "http://127.0.0.1:8080"),
 * "melravo.debug" (true/false, default false) makes every instructions fetch skip the cache,
 * "melravo.sendEvents" (true/false, default true) turns posting events on or off.
 */
public class DebugConfig {
    public static boolean hasServerOverride() {
        return !StringUtils.isNullOrEmpty(getServerOverride());
    }

    public static String getServerOverride() {
        return System.getProperty("melravo.server");
    }

    public static boolean isDebugMode() {
        return Boolean.parseBoolean(System.getProperty("melravo.debug", "false"));
    }

    public static boolean isEventsSendingEnabled() {
        return Boolean.parseBoolean(System.getProperty("melravo.sendEvents", "true"));
    }
}
