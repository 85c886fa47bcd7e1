package com.melravo.sdk.common;

/**
 * Exponential back-off between attempts: each increase doubles the wait, from the minimum up to
 * the maximum (both in seconds); reset makes the next attempt allowed at once.
 */
public class Backoff {
    private final long minMillis;
    private final long maxMillis;
    private long currentMillis;
    private long nextAttemptTime;

    public Backoff(int minSeconds, int maxSeconds) {
        this.minMillis = minSeconds * 1000L;
        this.maxMillis = maxSeconds * 1000L;
    }

    public synchronized void increase() {
        currentMillis = currentMillis == 0 ? minMillis : Math.min(currentMillis * 2, maxMillis);
        nextAttemptTime = System.currentTimeMillis() + currentMillis;
    }

    public synchronized void reset() {
        currentMillis = 0;
        nextAttemptTime = 0;
    }

    public synchronized boolean isReady() {
        return System.currentTimeMillis() >= nextAttemptTime;
    }

    /**
     * Epoch millis from which the next attempt is allowed.
     */
    public synchronized long getNextAttemptTime() {
        return nextAttemptTime;
    }

    /**
     * Millis left until the next attempt is allowed, 0 when it already is.
     */
    public synchronized long getRemainingTime() {
        return Math.max(0, nextAttemptTime - System.currentTimeMillis());
    }
}
