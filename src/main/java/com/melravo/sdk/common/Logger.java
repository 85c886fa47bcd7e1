package com.melravo.sdk.common;

import android.util.Log;

/**
 * SDK log under one tag. Errors and warnings are always written; the enabled flag only tells
 * callers whether to build their debug messages.
 */
public class Logger {
    private static volatile boolean enabled;
    private static volatile String tag = "PAM";

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void setTag(String tag) {
        Logger.tag = tag;
    }

    public static void logError(String message) {
        Log.e(tag, message);
    }

    public static void logError(String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void logWarning(String message) {
        Log.w(tag, message);
    }

    public static void logWarning(String message, Throwable t) {
        Log.w(tag, message, t);
    }

    /**
     * Does nothing; marks a branch that intentionally has no action.
     */
    public static void noOp() {
    }
}
