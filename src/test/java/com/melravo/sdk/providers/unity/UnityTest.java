/*
 * Loads and shows Unity rewarded and interstitial placements through Pam and checks the consent
 * metadata the provider commits. Unity's unit ids name the placements video and inter, which
 * startSdk adds to the placement list.
 */
package com.melravo.sdk.providers.unity;

import static org.junit.Assert.assertEquals;

import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.providers.ProvidersTestBase;
import com.unity3d.ads.metadata.MetaData;

import org.junit.Test;

import java.util.Arrays;

public class UnityTest extends ProvidersTestBase {
    @Test
    public void loadsAndShowsTheReadyPlacementWithTheConsent() throws Exception {
        Pam.setPrivacyConsent(activity, Pam.PrivacyConsent.RESTRICTED, AdNetworkType.UNITY);
        // The unit id unity:video pairs with the placement "video" that startSdk adds to
        // UnityMonetization.placements.
        serve("unityRv", AdType.REWARDED_VIDEO, "UNITY", UNITY_GAME, "unity:video");
        serve("unityInt", AdType.INTERSTITIAL, "UNITY", UNITY_GAME, "unity:inter");

        assertEquals(Arrays.asList("onLoaded REWARDED_VIDEO UnityFullScreenAd", "onOpened REWARDED_VIDEO",
                "onImpression REWARDED_VIDEO", "onRewardedVideoCompleted Reward{name='coins', amount='10'}",
                "onClosed REWARDED_VIDEO"), loadAndShow("unityRv", AdType.REWARDED_VIDEO));
        // RESTRICTED consent commits false for both gdpr.consent and privacy.consent.
        assertEquals(false, MetaData.committed.get("gdpr.consent"));
        assertEquals(false, MetaData.committed.get("privacy.consent"));
        assertEquals(Arrays.asList("onLoaded INTERSTITIAL UnityFullScreenAd", "onOpened INTERSTITIAL",
                "onImpression INTERSTITIAL", "onClosed INTERSTITIAL"), loadAndShow("unityInt", AdType.INTERSTITIAL));
    }
}
