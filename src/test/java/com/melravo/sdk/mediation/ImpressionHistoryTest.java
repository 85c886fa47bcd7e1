/*
 * Tests ImpressionHistory.canShowAd against shows recorded with recordShowAt at offsets from a
 * fixed now. Caps come from JSON parsed by Gson into ServingParams. The history comes from
 * getInstance after PamFixture.start, and each test uses placement names of its own so that shows
 * recorded by another test are not counted.
 */
package com.melravo.sdk.mediation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImpressionHistoryTest {
    private ImpressionHistory history;
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        PamFixture.start();
        history = ImpressionHistory.getInstance(RuntimeEnvironment.getApplication());
    }

    private static ServingParams caps(String json) {
        return new Gson().fromJson(json, ServingParams.class);
    }

    private long minutesAgo(long minutes) {
        return now - TimeUnit.MINUTES.toMillis(minutes);
    }

    @Test
    public void withoutCapsOrShowsAnAdMayShow() {
        history.recordShowAt("ih-nocaps", now);
        assertTrue(history.canShowAd(null, "ih-nocaps"));
        // Even a daily cap of 0 lets a placement that has never been shown through.
        assertTrue(history.canShowAd(caps("{'maximumImpressionsPerDay':0}"), "ih-never-shown"));
    }

    @Test
    public void dailyCapCountsOnlyTheLastDay() {
        ServingParams twoADay = caps("{'maximumImpressionsPerDay':2}");
        history.recordShowAt("ih-day", minutesAgo(TimeUnit.DAYS.toMinutes(2)));
        history.recordShowAt("ih-day", minutesAgo(120));
        assertTrue(history.canShowAd(twoADay, "ih-day"));
        history.recordShowAt("ih-day", minutesAgo(60 * 3));
        // Of three shows, only those 2 h and 3 h ago fall within the last day, which reaches the
        // cap of 2; the one two days ago is ignored.
        assertFalse(history.canShowAd(twoADay, "ih-day"));
    }

    @Test
    public void hourlyCapCountsOnlyTheLastHour() {
        ServingParams oneAnHour = caps("{'maximumImpressionsPerHour':1}");
        history.recordShowAt("ih-hour", minutesAgo(61));
        // A show 61 minutes ago lies outside the hour, so the cap of 1 is not reached yet.
        assertTrue(history.canShowAd(oneAnHour, "ih-hour"));
        history.recordShowAt("ih-hour", minutesAgo(10));
        assertFalse(history.canShowAd(oneAnHour, "ih-hour"));
    }

    @Test
    public void pacingNeedsMoreThanTheMinimumWholeMinutes() {
        ServingParams threeMinutes = caps("{'minimumMinutesBetweenAds':3}");
        history.recordShowAt("ih-pace", now - TimeUnit.SECONDS.toMillis(3 * 60 + 59));
        // Elapsed time counts in whole minutes, so 3 min 59 s counts as 3, which does not exceed
        // the minimum of 3; 4 minutes on a fresh placement does.
        assertFalse(history.canShowAd(threeMinutes, "ih-pace"));
        history.recordShowAt("ih-pace2", minutesAgo(4));
        assertTrue(history.canShowAd(threeMinutes, "ih-pace2"));
    }
}
