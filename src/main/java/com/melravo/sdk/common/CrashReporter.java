package com.melravo.sdk.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records exceptions, log lines and custom keys locally, so they can be attached to a crash
 * report. Each recorded item is also written to the Android log.
 */
public class CrashReporter {
    private static final String TAG = "PAM-CRASH";
    private static final int MAX_ENTRIES = 100;
    private static final CrashReporter instance = new CrashReporter();

    private final List<Throwable> exceptions = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();
    private final Map<String, String> customKeys = new HashMap<>();

    public static CrashReporter getInstance() {
        return instance;
    }

    public synchronized void recordException(Throwable t) {
        Log.w(TAG, "recorded exception", t);
        add(exceptions, t);
    }

    public synchronized void log(String message) {
        Log.i(TAG, message);
        add(logs, message);
    }

    /**
     * A null value removes the key.
     */
    public synchronized void setCustomKey(String key, String value) {
        if (value == null) {
            customKeys.remove(key);
        } else {
            customKeys.put(key, value);
        }
    }

    // Oldest entries are dropped first, so memory stays bounded.
    private static <T> void add(List<T> list, T item) {
        if (list.size() >= MAX_ENTRIES) {
            list.remove(0);
        }
        list.add(item);
    }
}
