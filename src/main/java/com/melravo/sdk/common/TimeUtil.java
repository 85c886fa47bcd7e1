/*
 * Time helpers on epoch millis: the time elapsed since a timestamp, and a duration written as
 * hours, minutes and seconds.
 */
package com.melravo.sdk.common;

import java.util.Locale;

public class TimeUtil {
    public static long millisSince(long time) {
        return System.currentTimeMillis() - time;
    }

    /**
     * E.g. 3723000 ms gives "1h 2m 3s".
     */
    public static String formatDuration(Locale locale, long millis) {
        // Negative input is clamped to 0 and leftover millis are dropped. Hours are not wrapped,
        // so 90000000 ms gives "25h 0m 0s".
        long seconds = Math.max(0, millis) / 1000;
        return String.format(locale, "%dh %dm %ds", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
