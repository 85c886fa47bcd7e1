/*
 * start runs once under the class lock. It creates a MediationServer with the instructions below,
 * seeds the app's shared preferences and calls Pam.init; later calls return the same server. await
 * is the tests' wait loop. Recorder is a listener that keeps one placement's events as strings, so
 * tests can compare whole sequences.
 */
package com.melravo.sdk.mediation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melravo.server.MediationServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The SDK is a process-wide singleton, so its tests share one server stand-in and one Pam.init,
 * done by the first test that needs them. Each test uses placement names of its own.
 */
public final class PamFixture {
    /**
     * Written into preferences before init. Tests expect it back from PrivacyPrefs.getInitTime and
     * as installTimeMs in the mediation params.
     */
    static final long INSTALL_TIME = 1500000000000L;
    static MediationServer server;

    public static synchronized MediationServer start() throws IOException {
        // Together with synchronized, this null check makes concurrent first calls create only one
        // server and call init once.
        if (server == null) {
            server = new MediationServer();
            // A freshness of 0 sends each instructions fetch back to the server.
            server.setInstructions(instructions(server.url()), 0);
            // Tests expect this country back from PrivacyPrefs.getUserCountryCode after a load.
            server.setCountry("DE");
            // Set before Pam.init, so the SDK started below is given this server's URL.
            System.setProperty("melravo.server", server.url());
            Context app = RuntimeEnvironment.getApplication();
            // commit writes synchronously, so the values are stored before Pam.init runs.
            app.getSharedPreferences("piqPrefs", Context.MODE_PRIVATE).edit()
                    .putLong("kit", INSTALL_TIME).putInt("kgcs", 0).commit();
            Pam.init(app, "test-app");
        }
        return server;
    }

    /**
     * Rewarded placements: "empty" has no source, every other one loads from AdMob and rewards 10
     * coins. Interstitials load from AdMob.
     * "preloaded" is preloaded, and a failed load is retried after 1 s.
     */
    public static String instructions(String url) {
        // The replace turns single quotes into double quotes to make JSON. Tests expect the first
        // rule to give the empty placement an empty waterfall, failing as DISABLED. Every other
        // placement falls through to the adm source.
        return ("{'miVersion':'9','eventsUrl':'" + url + "/events','isRewardServerCallbackEnabled':true,"
                + "'mediationSettings':{'minimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds':1},"
                + "'preloadedPlacements':{'placements':[{'placementName':'preloaded','adType':'REWARDED_VIDEO'}]},"
                + "'rewards':{'rules':[{'conditions':[],'reward':{'name':'coins','amount':'10'}}]},"
                + "'rewarded':{'sources':{'adm':{'network':'ADMOB','appId':'adm-app','unitId':'rv-unit'}},"
                + "  'rules':[{'conditions':['placement in [empty]'],'waterfall':[]},"
                + "    {'conditions':[],'waterfall':['adm']}]},"
                + "'interstitial':{'sources':{'adm':{'network':'ADMOB','appId':'adm-app','unitId':'int-unit'}},"
                + "  'rules':[{'conditions':[],'waterfall':['adm']}]}}").replace('\'', '"');
    }

    /**
     * Runs the main looper until the condition holds, failing after 30 s.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each idle, so a condition that already holds never
            // runs the looper.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Idling runs whatever the SDK posted to the Robolectric main looper; without it,
            // main-thread callbacks would never arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Records what the AdsListener hears for one placement, e.g. "onLoaded REWARDED_VIDEO
     * AdmobRewardedVideoProvider" or "onRewardedVideoCompleted coins 10".
     */
    static class Recorder implements AdsListener {
        private final String placement;
        private final List<String> heard = new ArrayList<>();

        Recorder(String placement) {
            this.placement = placement;
            // Registers itself when created, so constructing a Recorder is enough to start
            // hearing.
            Pam.addAdsManagerListener(this);
        }

        synchronized List<String> heard() {
            // Returns a copy under the same lock that add takes, so the test thread can read while
            // callbacks keep appending.
            return new ArrayList<>(heard);
        }

        boolean has(String event) {
            return heard().contains(event);
        }

        private synchronized void add(String p, String event) {
            // Every registered Recorder hears every placement, so events for other placements are
            // dropped here.
            if (placement.equals(p)) heard.add(event);
        }

        @Override
        public void onLoaded(String p, AdType adType, String params) {
            add(p, "onLoaded " + adType + " " + params);
        }

        @Override
        public void onFailedToLoad(String p, AdType adType, AdError error) {
            add(p, "onFailedToLoad " + adType + " " + error);
        }

        @Override
        public void onImpression(String p, AdType adType) {
            add(p, "onImpression " + adType);
        }

        @Override
        public void onClicked(String p, AdType adType) {
            add(p, "onClicked " + adType);
        }

        @Override
        public void onOpened(String p, AdType adType) {
            add(p, "onOpened " + adType);
        }

        @Override
        public void onClosed(String p, AdType adType) {
            add(p, "onClosed " + adType);
        }

        @Override
        public void onFailedToShow(String p, AdType adType, AdError error) {
            add(p, "onFailedToShow " + adType + " " + error);
        }

        @Override
        public void onRewardedVideoCompleted(String p, Reward reward) {
            // Written as name then amount, so a rule reward of 10 coins reads "coins 10".
            add(p, "onRewardedVideoCompleted " + reward.getName() + " " + reward.getAmount());
        }

        @Override
        public void onStateChanged(String p, AdType adType, AdState state) {
            add(p, "onStateChanged " + adType + " " + state);
        }
    }
}
