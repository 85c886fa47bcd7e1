/*
 * Runs waterfalls through the real providers with the network classes set to answer no fill or
 * never. The tests check that a load falls through to the next source or fails with NO_FILL, that
 * an adapter's own load timer fires and is cancelled by a fresh load, and how consent and the
 * under-age flag reach the networks.
 */
package com.melravo.sdk.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.ironsource.mediationsdk.IronSource;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.providers.admob.AdmobRewardedVideoProvider;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WaterfallBranchesTest extends ProvidersTestBase {
    @Test
    public void noFillMovesTheWaterfallOnUntilNoSourceIsLeft() throws Exception {
        MobileAds.answer = MobileAds.Answer.NO_FILL;
        // AdMob gives no fill, so the waterfall moves on and the first thing heard is the Audience
        // Network interstitial loading.
        serve("noFillNext", AdType.INTERSTITIAL, "ADMOB", "admob-app", "nofill-1", "FAN", "fan-app", "nofill-2");
        assertEquals("onLoaded INTERSTITIAL FacebookInterstitialProvider", loadAndShow("noFillNext", AdType.INTERSTITIAL).get(0));

        AudienceNetworkAds.answer = AudienceNetworkAds.Answer.NO_FILL;
        serve("noFillAll", AdType.INTERSTITIAL, "ADMOB", "admob-app", "nofill-3", "FAN", "fan-app", "nofill-4");
        // With both networks on no fill, the one line heard is NO_FILL, and loadAndShow returns
        // without showing.
        assertEquals(Collections.singletonList("onFailedToLoad INTERSTITIAL NO_FILL"), loadAndShow("noFillAll", AdType.INTERSTITIAL));
    }

    @Test
    public void aLoadThatNeverAnswersTimesOut() throws Exception {
        MobileAds.answer = MobileAds.Answer.NONE;
        // AdMob never answers here; the 10-second loadAdTimeoutSeconds set in startSdk ends that
        // source well inside await's 30 s limit.
        serve("silent", AdType.INTERSTITIAL, "ADMOB", "admob-app", "silent-1", "FAN", "fan-app", "silent-2");
        assertEquals("onLoaded INTERSTITIAL FacebookInterstitialProvider", loadAndShow("silent", AdType.INTERSTITIAL).get(0));

        // Loaded alone with a 1-second timeout, the adapter's only callback is TIMEOUT.
        AppMediationSettings settings = new Gson().fromJson("{'loadAdTimeoutSeconds':1}", AppMediationSettings.class);
        assertEquals(Collections.singletonList("onFailedToLoad TIMEOUT"),
                loadAlone(new AdmobRewardedVideoProvider(activity, AdNetworkType.ADMOB, "admob-app", "silent-3", settings)));
    }

    @Test
    public void aLoadAgainEndsTheEarlierLoadsTimer() throws Exception {
        AppMediationSettings settings = new Gson().fromJson("{'loadAdTimeoutSeconds':1}", AppMediationSettings.class);
        AdmobRewardedVideoProvider adapter = new AdmobRewardedVideoProvider(activity, AdNetworkType.ADMOB, "admob-app", "again-1", settings);
        List<String> heard = new CopyOnWriteArrayList<>();
        adapter.setListener(recorder(AdListener.class, null, heard));
        // The first load gets no answer, and the second load on the same adapter fills before the
        // first load's 1-second timer is due.
        MobileAds.answer = MobileAds.Answer.NONE;
        adapter.load(activity);
        MobileAds.answer = MobileAds.Answer.FILL;
        adapter.load(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits past the first load's 1-second timer, then idles so any timer callback would be
        // delivered. Only the fill is heard, so the second load ended that timer.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("onLoaded AdmobRewardedVideoProvider"), heard);
    }

    @Test
    public void unknownConsentLeavesTheNetworkAloneAndUnderAgeReachesIt() throws Exception {
        Pam.setPrivacyConsent(activity, Pam.PrivacyConsent.UNKNOWN, AdNetworkType.IRONSOURCE);
        // Clears what earlier tests left on the ironSource class, so the asserts below see only
        // this test's effects.
        IronSource.consent = null;
        IronSource.metaData.clear();
        Pam.setUserUnderAgeOfConsent(activity, true);
        try {
            serve("consentIs", AdType.REWARDED_VIDEO, "IRONSOURCE", "is-key", "is-key:rv:3001");
            serve("consentAdmob", AdType.INTERSTITIAL, "ADMOB", "admob-app", "consent-int");
            loadAndShow("consentIs", AdType.REWARDED_VIDEO);
            loadAndShow("consentAdmob", AdType.INTERSTITIAL);
            assertNull(IronSource.consent);
            assertTrue(IronSource.metaData.isEmpty());
            // The under-age flag reaches the AdMob request as tag 1, while UNKNOWN consent leaves
            // ironSource's consent and metadata untouched.
            assertEquals(1, MobileAds.lastRequest.getTagForUnderAgeOfConsent());
        } finally {
            // The under-age flag is process-wide SDK state, so it is turned off again even if an
            // assert fails.
            Pam.setUserUnderAgeOfConsent(activity, false);
        }
    }
}
