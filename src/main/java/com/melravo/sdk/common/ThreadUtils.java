package com.melravo.sdk.common;

public class ThreadUtils {
    /**
     * Sleeps without throwing; an interrupt ends the sleep and stays set on the thread.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
