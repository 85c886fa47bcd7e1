/*
 * Closes an HTTP connection as a cleanup step, swallowing anything disconnect throws so it cannot
 * replace the caller's own outcome.
 */
package com.melravo.sdk.common;

import java.net.HttpURLConnection;

public class ConnectionUtil {
    /**
     * Accepts null and never throws.
     */
    public static void disconnectQuietly(HttpURLConnection connection) {
        if (connection == null) return;
        try {
            connection.disconnect();
        } catch (Throwable ignored) {
        }
    }
}
