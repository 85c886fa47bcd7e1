/*
 * Checks the AppLovin adapters through the ProvidersTestBase helpers. Consent is set to RESTRICTED
 * for APPLOVIN only, then a rewarded placement and an interstitial placement are served, loaded
 * and shown, and the listener events must match in order.
 */
package com.melravo.sdk.applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.providers.ProvidersTestBase;

import org.junit.Test;

import java.util.Arrays;

public class AppLovinTest extends ProvidersTestBase {
    @Test
    public void setsUpTheSdkThenLoadsAndShowsWithTheConsent() throws Exception {
        Pam.setPrivacyConsent(activity, Pam.PrivacyConsent.RESTRICTED, AdNetworkType.APPLOVIN);
        serve("alRv", AdType.REWARDED_VIDEO, "APPLOVIN", "al-key", "al:rv:x:zone-rv");
        serve("alInt", AdType.INTERSTITIAL, "APPLOVIN", "al-key", "al-int");

        assertEquals(Arrays.asList("onLoaded REWARDED_VIDEO AppLovinRewardedVideoProvider", "onOpened REWARDED_VIDEO",
                "onImpression REWARDED_VIDEO", "onRewardedVideoCompleted Reward{name='coins', amount='10'}",
                "onClosed REWARDED_VIDEO"), loadAndShow("alRv", AdType.REWARDED_VIDEO));
        // Checked after the first load: RESTRICTED consent must reach AppLovinPrivacySettings as
        // no user consent, and test ads must be enabled on the SDK held by AppLovinUtils.
        assertEquals(Boolean.FALSE, AppLovinPrivacySettings.hasUserConsent(activity));
        assertTrue(AppLovinUtils.sdk.getSettings().isTestAdsEnabled());
        // Same order as the rewarded case, except there is no reward event.
        assertEquals(Arrays.asList("onLoaded INTERSTITIAL AppLovinInterstitialProvider", "onOpened INTERSTITIAL",
                "onImpression INTERSTITIAL", "onClosed INTERSTITIAL"), loadAndShow("alInt", AdType.INTERSTITIAL));
    }
}
