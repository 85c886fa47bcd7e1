package com.melravo.sdk.common;

/**
 * Measures the time from creation to stop; toString tells it, e.g. "ADMOB took 120 ms. ".
 */
public class Stopwatch {
    private final String name;
    private final long start = System.currentTimeMillis();
    private long stop = -1;

    private Stopwatch(String name) {
        this.name = name;
    }

    public static Stopwatch startNew() {
        return new Stopwatch(null);
    }

    public static Stopwatch create(String name) {
        return new Stopwatch(name);
    }

    /**
     * Only the first stop counts; it returns this stopwatch.
     */
    public Stopwatch stop() {
        if (stop < 0) stop = System.currentTimeMillis();
        return this;
    }

    @Override
    public String toString() {
        long end = stop < 0 ? System.currentTimeMillis() : stop;
        return (name == null ? "" : name + " ") + "took " + (end - start) + " ms. ";
    }
}
