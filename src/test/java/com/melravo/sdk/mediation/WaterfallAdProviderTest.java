/*
 * Checks how a WaterfallAdProvider moves through its sources, using fake adapters that answer each
 * load at once. The waterfall helper wraps each fake in a SharedAdProvider, builds an interstitial
 * waterfall with optional serving caps, and turns what its listener reports into strings in heard.
 * Each load drains the main looper before the test asserts, so callbacks posted there have
 * arrived. The tests cover handing on after a failure, failure of every source, and a daily
 * impression cap.
 */
package com.melravo.sdk.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaterfallAdProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private final List<String> heard = new ArrayList<>();

    /** Answers each load at once with its error, or with an ad named by its unit. */
    private static class FakeAdapter implements AdNetworkAdapter {
        private final String name;
        private final AdError error;
        private AdListener listener;
        /**
         * Read by the tests to prove which source was actually shown.
         */
        int shows;

        FakeAdapter(String name, AdError error) {
            this.name = name;
            this.error = error;
        }

        @Override
        public void setListener(AdListener listener) {
            this.listener = listener;
        }

        @Override
        public void load(Context context) {
            // load and showAd use listener with no null check, so setListener must be called
            // before either.
            if (error != null) listener.onFailedToLoad(error);
            else listener.onLoaded(name);
        }

        @Override
        public boolean showAd(Context context) {
            shows++;
            listener.onOpened();
            listener.onClosed();
            listener.onNoLongerAvailable();
            return true;
        }

        @Override
        public void destroy() {
        }
    }

    /**
     * The unit id is the fake's name, which is also the name the fake reports in onLoaded.
     */
    private SharedAdProvider shared(FakeAdapter adapter) {
        return new SharedAdProvider(new AppMediationSettings(),
                new AdUnitInfo(AdNetworkType.ADMOB, "wf-app", adapter.name), adapter);
    }

    private WaterfallAdProvider waterfall(String placement, ServingParams caps, FakeAdapter... adapters) {
        SharedAdProvider[] providers = new SharedAdProvider[adapters.length];
        for (int i = 0; i < adapters.length; i++) providers[i] = shared(adapters[i]);
        // The placement, the wrapped providers, the interstitial type and the caps (null in two of
        // the three tests) vary by test; the rest stays the same.
        WaterfallAdProvider waterfall = new WaterfallAdProvider(placement, providers, AdType.INTERSTITIAL,
                null, false, caps, "req1");
        waterfall.setListener(new DelegatingAdListener(null, "test", placement) {
            @Override
            public void onLoaded(String networkName) {
                heard.add("loaded " + networkName);
            }

            @Override
            public void onFailedToLoad(AdError error) {
                heard.add("failed " + error);
            }
        });
        return waterfall;
    }

    private void load(WaterfallAdProvider waterfall) {
        waterfall.load(context);
        // Without this idle, callbacks posted to the main looper would not have reached the
        // listener when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFailedSourceHandsOnToTheNext() {
        FakeAdapter first = new FakeAdapter("wf-first", AdError.TIMEOUT);
        FakeAdapter second = new FakeAdapter("wf-second", null);
        WaterfallAdProvider waterfall = waterfall("wf-next", null, first, second);
        load(waterfall);
        // The first source fails with TIMEOUT and the second loads; only the second's load is
        // heard, and its failure is not passed on.
        assertEquals(Arrays.asList("loaded wf-second"), heard);
        assertTrue(waterfall.showAd(context));
        // Showing goes to the source that loaded: the failed first source is never shown.
        assertEquals(0, first.shows);
        assertEquals(1, second.shows);
    }

    @Test
    public void whenAllSourcesFailTheLoadFailsWithNoFill() {
        load(waterfall("wf-none", null, new FakeAdapter("wf-bad1", AdError.INTERNAL_ERROR),
                new FakeAdapter("wf-bad2", AdError.NETWORK_ERROR)));
        // The sources fail with INTERNAL_ERROR and NETWORK_ERROR, but the waterfall reports a
        // single NO_FILL rather than either of them.
        assertEquals(Arrays.asList("failed NO_FILL"), heard);
    }

    @Test
    public void theImpressionCapStopsAShow() throws Exception {
        // Only this test starts the fixture before building its waterfall; the other two run
        // without it.
        PamFixture.start();
        FakeAdapter adapter = new FakeAdapter("wf-capped", null);
        WaterfallAdProvider waterfall = waterfall("wf-capped",
                new Gson().fromJson("{'maximumImpressionsPerDay':1}", ServingParams.class), adapter);
        load(waterfall);
        assertTrue(waterfall.showAd(context));
        // Lets the work posted by the show finish before the second load starts.
        shadowOf(Looper.getMainLooper()).idle();
        load(waterfall);
        // The cap does not block loading: both loads are heard. Only the second show is refused,
        // so shows stays at 1.
        assertEquals(Arrays.asList("loaded wf-capped", "loaded wf-capped"), heard);
        assertFalse(waterfall.showAd(context));
        assertEquals(1, adapter.shows);
    }
}
