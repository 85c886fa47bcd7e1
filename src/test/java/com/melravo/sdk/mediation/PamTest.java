/*
 * Integration tests of the Pam facade against the fixture's shared server, with a fresh
 * Robolectric activity per test. Each test follows placements of its own through a Recorder and
 * waits with PamFixture.await. They check the listener's event order and what the server received:
 * events, reward callbacks and video view calls. Covered: init, rewarded and interstitial load and
 * show, failures, preloading with retry, the video ads session, repeated loads and network loss.
 */
package com.melravo.sdk.mediation;

import static com.melravo.sdk.mediation.PamFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.google.gson.JsonParser;
import com.melravo.sdk.PrivacyPrefs;
import com.melravo.server.MediationServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PamTest {
    private MediationServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = PamFixture.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void initLoadsPrivacyPrefsAndSendsTheInstallEvent() throws Exception {
        PrivacyPrefs prefs = PrivacyPrefs.getInstance(activity);
        assertEquals(PamFixture.INSTALL_TIME, prefs.getInitTime());
        // RESTRICTED is the consent read back from the preferences the fixture left in place.
        assertEquals(Pam.PrivacyConsent.RESTRICTED, prefs.getPrivacyConsent());
        // Queued by init, written to a file by the flush timer and posted by the pending-files timer.
        await("install event", () -> server.getEvents().stream()
                .anyMatch(e -> e.contains("\"en\":\"AI\"") && e.contains("\"pi\":\"test-app\"")));
    }

    @Test
    public void rewardedVideoLoadsShowsAndRewardsThroughTheWaterfall() throws Exception {
        PamFixture.Recorder heard = new PamFixture.Recorder("rv");
        Pam.loadRewardedVideo(activity, "rv");
        await("load", () -> heard.has("onLoaded REWARDED_VIDEO AdmobRewardedVideoProvider"));
        assertTrue(Pam.isLoaded(AdType.REWARDED_VIDEO, "rv"));
        // The server reports DE, and the SDK has stored it by the time the load completes.
        assertEquals("DE", PrivacyPrefs.getInstance(activity).getUserCountryCode());

        Pam.showRewardedVideo("rv");
        await("close", () -> heard.has("onClosed REWARDED_VIDEO"));
        List<String> events = heard.heard();
        // Only the first six events are compared, so anything heard after the close does not
        // matter; fewer than six would throw from subList. AVAILABLE arrives before onLoaded.
        assertEquals(Arrays.asList(
                "onStateChanged REWARDED_VIDEO AVAILABLE",
                "onLoaded REWARDED_VIDEO AdmobRewardedVideoProvider",
                "onOpened REWARDED_VIDEO",
                "onImpression REWARDED_VIDEO",
                "onRewardedVideoCompleted coins 10",
                "onClosed REWARDED_VIDEO"), events.subList(0, 6));
        // The server reward callback carries the rule's reward, not the network's.
        await("reward callback", () -> server.getRewards().stream()
                .anyMatch(r -> r.contains("rn=coins&ra=10&nt=ADMOB&pn=rv&")));
    }

    @Test
    public void interstitialLoadsAndShows() throws Exception {
        PamFixture.Recorder heard = new PamFixture.Recorder("int");
        // Nothing is loaded for a placement that was never requested.
        assertFalse(Pam.isLoaded(AdType.INTERSTITIAL, "int"));
        Pam.loadInterstitial(activity, "int");
        await("load", () -> Pam.isLoaded(AdType.INTERSTITIAL, "int"));

        Pam.showInterstitial("int");
        await("close", () -> heard.has("onClosed INTERSTITIAL"));
        // Same order as the rewarded case, except there is no reward event.
        assertEquals(Arrays.asList(
                "onStateChanged INTERSTITIAL AVAILABLE",
                "onLoaded INTERSTITIAL AdmobInterstitialProvider",
                "onOpened INTERSTITIAL",
                "onImpression INTERSTITIAL",
                "onClosed INTERSTITIAL"), heard.heard().subList(0, 5));
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        PamFixture.Recorder empty = new PamFixture.Recorder("empty");
        Pam.loadRewardedVideo(activity, "empty");
        // The empty placement matches the rule with an empty waterfall, which the listener hears
        // as DISABLED.
        await("load failure", () -> empty.has("onFailedToLoad REWARDED_VIDEO DISABLED"));

        PamFixture.Recorder unknown = new PamFixture.Recorder("never-loaded");
        Pam.showInterstitial("never-loaded");
        // heard is read right after the call with no wait, so the INVALID_REQUEST failure must be
        // reported synchronously.
        assertEquals(Arrays.asList("onFailedToShow INTERSTITIAL INVALID_REQUEST"), unknown.heard());
    }

    @Test
    public void startPreloadingLoadsPreloadedPlacementsAndRetriesFailures() throws Exception {
        PamFixture.Recorder heard = new PamFixture.Recorder("preloaded");
        // With MobileAds.answer set to NO_FILL, the AdMob load fails with NO_FILL; switching it to
        // FILL lets the retry succeed.
        MobileAds.answer = MobileAds.Answer.NO_FILL;
        try {
            Pam.startPreloading(activity);
            await("failed preload", () -> heard.has("onFailedToLoad REWARDED_VIDEO NO_FILL"));
            MobileAds.answer = MobileAds.Answer.FILL;
            // Retried after the 1 s no-fill delay that the instructions set.
            await("retried preload", () -> Pam.isLoaded(AdType.REWARDED_VIDEO, "preloaded"));
        } finally {
            // Restored in finally because MobileAds.answer is static, and later tests need fill.
            MobileAds.answer = MobileAds.Answer.FILL;
        }
    }

    @Test
    public void videoAdsSessionReportsTheViewOfARewardedAd() throws Exception {
        server.addVideoPlacement("rv-video", "rewarded");
        Pam.enableInfraVideoAdsSupport(server.url());
        Pam.setInfraVideoAdsJwtToken("jwt");
        // getInfraVideoAdsPlacementsJson returns, as JSON, the rewarded placement the server was
        // given.
        assertEquals("{\"placements\":[{\"id\":\"rv-video\",\"type\":\"rewarded\"}]}",
                Pam.getInfraVideoAdsPlacementsJson(new String[]{"rewarded"}));

        PamFixture.Recorder heard = new PamFixture.Recorder("rv-video");
        Pam.loadRewardedVideo(activity, "rv-video");
        await("load", () -> Pam.isLoaded(AdType.REWARDED_VIDEO, "rv-video"));
        Pam.showRewardedVideo("rv-video");
        // Steps until the ad opens, so the view is started before the ad completes.
        while (!heard.has("onOpened REWARDED_VIDEO")) {
            // runOneTask steps a single task, unlike idle, so the loop stops as soon as onOpened
            // arrives.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Waits without running the main looper, which would complete the ad.
        for (int i = 0; i < 3000 && !server.getViewCalls().contains("view rv-video"); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        // await idles the looper again, which lets the ad complete so the session can report it.
        await("view completed", () -> server.getViewCalls().contains("complete rv-video"));
        // Closing a completed view sends no cancel.
        await("close", () -> heard.has("onClosed REWARDED_VIDEO"));
        Thread.sleep(300);
        // The pause gives any later call time to reach the server before the exact two-call list
        // is checked.
        assertEquals(Arrays.asList("view rv-video", "complete rv-video"), server.getViewCalls());
    }

    @Test
    public void videoAdsSessionHearsAnEndingSentWhileTheViewStarts() throws Exception {
        // A second server keeps this test's view calls apart from the shared one; it is stopped at
        // the end.
        MediationServer videos = new MediationServer();
        videos.addVideoPlacement("rv-quick", "rewarded");
        Pam.enableInfraVideoAdsSupport(videos.url());
        Pam.setInfraVideoAdsJwtToken("jwt");
        PamFixture.Recorder heard = new PamFixture.Recorder("rv-quick");
        Pam.loadRewardedVideo(activity, "rv-quick");
        await("load", () -> Pam.isLoaded(AdType.REWARDED_VIDEO, "rv-quick"));
        // The ad completes on the main looper while the start request may still be in flight.
        Pam.showRewardedVideo("rv-quick");
        await("close", () -> heard.has("onClosed REWARDED_VIDEO"));
        // A separate wait, since the server may get the completion after the listener hears the
        // close.
        await("view completed", () -> videos.getViewCalls().contains("complete rv-quick"));

        // A session attached while an ad shows hears that ad's completion and close.
        PamFixture.Recorder late = new PamFixture.Recorder("rv-late");
        Pam.loadRewardedVideo(activity, "rv-late");
        await("load", () -> Pam.isLoaded(AdType.REWARDED_VIDEO, "rv-late"));
        Pam.showRewardedVideo("rv-late");
        // Steps one task at a time so the session is attached after the open but before the ad can
        // complete.
        while (!late.has("onOpened REWARDED_VIDEO")) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Pam.enableInfraVideoAdsSupport(videos.url());
        await("close", () -> late.has("onClosed REWARDED_VIDEO"));
        // The reward still arrives with the rule's 10 coins.
        assertTrue(late.has("onRewardedVideoCompleted coins 10"));
        videos.stop();
    }

    @Test
    public void loadsCalledTwiceInARowMakeOneRequestAndEventsCarryNonAsciiNames() throws Exception {
        Pam.loadInterstitial(activity, "zweimal-ü");
        // The second call comes before the first load ends.
        Pam.loadInterstitial(activity, "zweimal-ü");
        await("load", () -> Pam.isLoaded(AdType.INTERSTITIAL, "zweimal-ü"));
        // Posted in UTF-8, the placement's events reach the server.
        await("loaded event", () -> placementEvents("zweimal-ü", "OL") == 1);
        // Exactly one LC event for the placement, despite the two load calls.
        assertEquals(1, placementEvents("zweimal-ü", "LC"));
    }

    private long placementEvents(String placement, String name) {
        // Each server body is a JSON array of events. This counts those whose pn is the placement,
        // whose en is the given name and whose c is P. An event without pn or c is skipped.
        return server.getEvents().stream()
                .flatMap(batch -> JsonParser.parseString(batch).getAsJsonArray().asList().stream())
                .map(e -> e.getAsJsonObject())
                .filter(e -> e.has("pn") && e.get("pn").getAsString().equals(placement)
                        && e.get("en").getAsString().equals(name) && e.has("c") && e.get("c").getAsString().equals("P"))
                .count();
    }

    @Test
    public void aLoadThatFindsTheNetworkGoneFailsAndTheNextLoadWorks() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored afterwards.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        PamFixture.Recorder heard = new PamFixture.Recorder("offline");
        Pam.loadRewardedVideo(activity, "offline");
        // The network goes after the load is called, before the loader runs.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(connectivity).setActiveNetworkInfo(null));
        try {
            await("load failure", () -> heard.has("onFailedToLoad REWARDED_VIDEO NETWORK_ERROR"));
        } finally {
            // Restored in finally so later tests in the same process have a network again.
            shadowOf(connectivity).setActiveNetworkInfo(connected);
        }
        // A new load of the same placement must succeed, so a NETWORK_ERROR failure leaves nothing
        // that blocks it.
        Pam.loadRewardedVideo(activity, "offline");
        await("load", () -> Pam.isLoaded(AdType.REWARDED_VIDEO, "offline"));
    }
}
