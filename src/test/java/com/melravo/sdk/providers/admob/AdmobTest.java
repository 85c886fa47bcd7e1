/*
 * Loads and shows AdMob rewarded and interstitial placements through Pam, checks the callback
 * sequence of each, and checks that the consent set for AdMob appears in the last ad request's
 * AdMobAdapter extras. It also checks that an interstitial that was never loaded refuses to show.
 */
package com.melravo.sdk.providers.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.MobileAds;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.providers.ProvidersTestBase;

import org.junit.Test;

import java.util.Arrays;

public class AdmobTest extends ProvidersTestBase {
    @Test
    public void loadsAndShowsWithTheConsentInTheRequest() throws Exception {
        Pam.setPrivacyConsent(activity, Pam.PrivacyConsent.RESTRICTED, AdNetworkType.ADMOB);
        serve("admobRv", AdType.REWARDED_VIDEO, "ADMOB", "admob-app", "admob-rv");
        serve("admobInt", AdType.INTERSTITIAL, "ADMOB", "admob-app", "admob-int");

        assertEquals(Arrays.asList("onLoaded REWARDED_VIDEO AdmobRewardedVideoProvider", "onOpened REWARDED_VIDEO",
                "onImpression REWARDED_VIDEO", "onRewardedVideoCompleted Reward{name='coins', amount='10'}",
                "onClosed REWARDED_VIDEO"), loadAndShow("admobRv", AdType.REWARDED_VIDEO));
        // RESTRICTED consent puts npa as the string "1" and rdp as the int 1 into the request
        // extras.
        assertEquals("1", MobileAds.lastRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertEquals(1, MobileAds.lastRequest.getNetworkExtrasBundle(AdMobAdapter.class).getInt("rdp"));

        // The consent change comes before the interstitial's load, so that request is built with
        // NON_RESTRICTED.
        Pam.setPrivacyConsent(activity, Pam.PrivacyConsent.NON_RESTRICTED, AdNetworkType.ADMOB);
        assertEquals(Arrays.asList("onLoaded INTERSTITIAL AdmobInterstitialProvider", "onOpened INTERSTITIAL",
                "onImpression INTERSTITIAL", "onClosed INTERSTITIAL"), loadAndShow("admobInt", AdType.INTERSTITIAL));
        // With NON_RESTRICTED, the AdMobAdapter extras bundle is missing altogether, not just
        // empty.
        assertNull(MobileAds.lastRequest.getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void anInterstitialNotLoadedYetIsNotShown() {
        // Built directly, with no load, so showAd has nothing to show and returns false.
        assertFalse(new AdmobInterstitialProvider(activity, AdNetworkType.ADMOB, "admob-app", "admob-int",
                new AppMediationSettings()).showAd(activity));
    }
}
