/*
 * Keeps per-placement lists of show timestamps and answers whether another show fits the caps in
 * ServingParams. The map is read once from storage when the singleton is first built. Each
 * recordShowAt appends a time and writes the whole map back. canShowAd works on the in-memory
 * lists, dropping entries older than a day as it checks.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melravo.sdk.PrivacyPrefs;
import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Per-placement show times in epoch millis, persisted as JSON through PrivacyPrefs
 * getImpressionHistoryJson and setImpressionHistoryJson. Used to enforce ServingParams caps.
 */
class ImpressionHistory {

    /**
     * Built on the first getInstance call; later calls ignore their Context argument.
     */
    private static ImpressionHistory instance;
    private PrivacyPrefs prefs;

    private Map<String, List<Long>> showTimes;
    private Gson gson = new Gson();

    private ImpressionHistory(Context context) {
        this.prefs = PrivacyPrefs.getInstance(context);

        // A null or empty stored string starts an empty map without calling Gson.
        String showTimesString = StringUtils.emptyIfNull(prefs.getImpressionHistoryJson());
        if (!showTimesString.isEmpty()) {
            try {
                // The raw JSON is attached to crash reports before parsing, so a parse failure is
                // reported alongside the text that caused it.
                CrashReporter.getInstance().setCustomKey("historyString", showTimesString);
                showTimes = gson.fromJson(showTimesString, new TypeToken<Map<String, List<Long>>>() { } .getType());
            } catch (Exception ex) {
                CrashReporter.getInstance().recordException(new IllegalStateException("Failed getting showTimes:", ex));
                // Unparseable history is discarded and recording starts over from an empty map.
                showTimes = new HashMap<>();
            }
        } else {
            showTimes = new HashMap<>();
        }
    }

    public static ImpressionHistory getInstance(Context context) {
        if (instance == null) {
            instance = new ImpressionHistory(context);
        }
        return instance;
    }

    @SuppressWarnings("unused")
    public void recordShow(String placementName) {
        // A null time is replaced with the current clock in recordShowAt.
        recordShowAt(placementName,null);
    }

    @SuppressWarnings("WeakerAccess")
    public void recordShowAt(String placementName, Long time) {
        if (time == null) {
            time = System.currentTimeMillis();
        }
        List<Long> times = showTimes.get(placementName);
        if (times == null) {
            times = new ArrayList<>();
            showTimes.put(placementName, times);
        }
        // Times are appended in call order; canShowAd takes the last entry as the latest show,
        // which holds while callers pass non-decreasing times.
        times.add(time);

        // The whole map is serialized on every show, so entries pruned in canShowAd reach storage
        // here.
        prefs.setImpressionHistoryJson(gson.toJson(showTimes));
        prefs.save();
    }

    public boolean canShowAd(ServingParams servingParams, String placementName) {
        if (servingParams == null) {
            return true; // allows showing by default
        }
        List<Long> times = showTimes.get(placementName);
        if (times == null) {
            return true; // allows showing by default
        }

        // Windows count back from now: with now at 100,000,000 ms, dayOldTime is 13,600,000 and
        // hourOldTime is 96,400,000.
        long now = System.currentTimeMillis();
        long dayOldTime = now - TimeUnit.DAYS.toMillis(1);
        long hourOldTime = now - TimeUnit.HOURS.toMillis(1);

        // clear old times
        Iterator<Long> iterator = times.iterator();
        // Pruning edits the stored list in memory; nothing is written until the next recordShowAt.
        while(iterator.hasNext()) {
            Long time = iterator.next();
            if (time < dayOldTime) {
                iterator.remove();
            }
        }

        // With no show left in the last day, no cap can be reached.
        if (times.size() == 0) {
            return true;
        }

        int timesInLastDay = 0;
        int timesInLastHour = 0;
        // Both tests are strict, so a time exactly at dayOldTime survives pruning yet counts in
        // neither window.
        for (long time: times) {
            if (time > dayOldTime) {
                timesInLastDay++;
            }
            if (time > hourOldTime) {
                timesInLastHour++;
            }
        }

        // check against values
        Integer maxDay = servingParams.getMaximumImpressionsPerDay();
        // A null cap means no limit; reaching the cap blocks, so with maxDay 3 a fourth show waits
        // until one of the three ages past a day.
        if (maxDay != null && timesInLastDay >= maxDay) {
            return false;
        }
        Integer maxHour = servingParams.getMaximumImpressionsPerHour();
        if (maxHour != null && timesInLastHour >= maxHour) {
            return false;
        }

        Integer minMinutesBetween = servingParams.getMinimumMinutesBetweenAds();
        Long lastShowTime = times.get(times.size() - 1);
        // Elapsed time is truncated to whole minutes and must exceed the minimum: with 5 set,
        // 5m59s since the last show gives 5 and blocks, while 6m0s gives 6 and allows.
        return minMinutesBetween == null || TimeUnit.MILLISECONDS.toMinutes(now - lastShowTime) > minMinutesBetween;
    }
}
