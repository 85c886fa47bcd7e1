/*
 * Everything happens in one Robolectric test. INSTRUCTIONS, with the server URL filled in, are
 * served by a local MediationServer, and that URL also goes into the melravo.server system
 * property before Pam.init. The shared closed flag is set by printer's close and failure callbacks
 * and ends each wait. loopUntil idles the main looper so the callbacks posted there actually run.
 * Nothing is asserted: a failed load or show only shows up in the printed listener lines.
 */
package com.melravo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdState;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AdsListener;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.mediation.Reward;
import com.melravo.server.MediationServer;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the app's part: starts Pam against the mediation server stand-in on this machine, loads and
 * shows a rewarded video and an interstitial (both from AdMob's stand-in), and prints what the
 * AdsListener hears. Run: mvn -q test -Dtest=PamExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PamExample {
    /**
     * Written with single quotes, which the final replace turns into double quotes to make JSON.
     * The %s becomes the server URL for eventsUrl. The rewarded rule matches only when platform ==
     * Android, and the one reward rule grants 50 coins.
     */
    private static final String INSTRUCTIONS = ("{'eventsUrl':'%s/events','isRewardServerCallbackEnabled':true,"
            + "'mediationSettings':{},'preloadedPlacements':{'placements':[]},"
            + "'rewards':{'rules':[{'conditions':[],'reward':{'name':'coins','amount':'50'}}]},"
            + "'rewarded':{'sources':{'admob':{'network':'ADMOB','appId':'app-1','unitId':'rewarded-1'}},"
            + "  'rules':[{'conditions':['platform == Android'],'waterfall':['admob']}]},"
            + "'interstitial':{'sources':{'admob':{'network':'ADMOB','appId':'app-1','unitId':'interstitial-1'}},"
            + "  'rules':[{'conditions':[],'waterfall':['admob']}]}}").replace('\'', '"');

    /**
     * Set by onClosed, onFailedToLoad and onFailedToShow, and reset before the interstitial, so
     * each wait ends on success or on failure.
     */
    private boolean closed;

    private final AdsListener printer = new AdsListener() {
        @Override
        public void onLoaded(String placement, AdType adType, String params) {
            System.out.println("AdsListener: onLoaded " + placement + " " + adType + " by " + params);
        }

        @Override
        public void onFailedToLoad(String placement, AdType adType, AdError error) {
            System.out.println("AdsListener: onFailedToLoad " + placement + " " + adType + " " + error);
            closed = true;
        }

        @Override
        public void onImpression(String placement, AdType adType) {
            System.out.println("AdsListener: onImpression " + placement + " " + adType);
        }

        @Override
        public void onClicked(String placement, AdType adType) {
            System.out.println("AdsListener: onClicked " + placement + " " + adType);
        }

        @Override
        public void onOpened(String placement, AdType adType) {
            System.out.println("AdsListener: onOpened " + placement + " " + adType);
        }

        @Override
        public void onClosed(String placement, AdType adType) {
            System.out.println("AdsListener: onClosed " + placement + " " + adType);
            closed = true;
        }

        @Override
        public void onFailedToShow(String placement, AdType adType, AdError error) {
            System.out.println("AdsListener: onFailedToShow " + placement + " " + adType + " " + error);
            closed = true;
        }

        @Override
        public void onRewardedVideoCompleted(String placement, Reward reward) {
            System.out.println("AdsListener: onRewardedVideoCompleted " + placement + " " + reward);
        }

        @Override
        public void onStateChanged(String placement, AdType adType, AdState state) {
            System.out.println("AdsListener: onStateChanged " + placement + " " + adType + " " + state);
        }
    };

    /** The app's main loop: runs the main looper until the condition holds (at most 30 s). */
    private static void loopUntil(BooleanSupplier condition) throws InterruptedException {
        // When the rounds run out the method just returns without throwing, so the following steps
        // still run.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        MediationServer server = new MediationServer();
        server.setInstructions(String.format(INSTRUCTIONS, server.url()), 60);
        System.setProperty("melravo.server", server.url());
        System.out.println("Mediation server stand-in at " + server.url());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Pam.init(activity, "example-app");
        Pam.addAdsManagerListener(printer);

        Pam.loadRewardedVideo(activity);
        // Also ends on a load failure, which sets closed. The show below is then called anyway.
        loopUntil(() -> Pam.isLoaded(AdType.REWARDED_VIDEO) || closed);
        Pam.showRewardedVideo();
        loopUntil(() -> closed);
        // The reward callback reaches the server apart from the listener, so it gets its own wait
        // after the close.
        loopUntil(() -> !server.getRewards().isEmpty());
        System.out.println("Server got reward callback: " + server.getRewards());

        // Without this reset the first interstitial wait would end at once on the rewarded video's
        // close.
        closed = false;
        Pam.loadInterstitial(activity);
        loopUntil(() -> Pam.isLoaded(AdType.INTERSTITIAL) || closed);
        Pam.showInterstitial();
        loopUntil(() -> closed);
        server.stop();
    }
}
