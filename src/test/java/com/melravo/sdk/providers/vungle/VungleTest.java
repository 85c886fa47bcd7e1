/*
 * Loads and shows Vungle rewarded and interstitial placements through Pam and checks the app id
 * and consent passed to Vungle. In both sequences onImpression comes after onClosed, so it is
 * heard only because loadAndShow idles once more after the close.
 */
package com.melravo.sdk.providers.vungle;

import static org.junit.Assert.assertEquals;

import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.providers.ProvidersTestBase;
import com.vungle.warren.Vungle;

import org.junit.Test;

import java.util.Arrays;

public class VungleTest extends ProvidersTestBase {
    @Test
    public void waitsForInitThenLoadsAndShowsWithTheConsent() throws Exception {
        Pam.setPrivacyConsent(activity, Pam.PrivacyConsent.NON_RESTRICTED, AdNetworkType.VUNGLE);
        serve("vungleRv", AdType.REWARDED_VIDEO, "VUNGLE", VUNGLE_APP, "vungle-rv");
        serve("vungleInt", AdType.INTERSTITIAL, "VUNGLE", VUNGLE_APP, "vungle-int");

        assertEquals(Arrays.asList("onLoaded REWARDED_VIDEO VungleFullScreenAd", "onOpened REWARDED_VIDEO",
                "onRewardedVideoCompleted Reward{name='coins', amount='10'}", "onClosed REWARDED_VIDEO",
                "onImpression REWARDED_VIDEO"), loadAndShow("vungleRv", AdType.REWARDED_VIDEO));
        // The app id comes from the served rule, not from the test setting it directly.
        assertEquals(VUNGLE_APP, Vungle.appId);
        // NON_RESTRICTED consent becomes Vungle's OPTED_IN.
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.consent);
        assertEquals(Arrays.asList("onLoaded INTERSTITIAL VungleFullScreenAd", "onOpened INTERSTITIAL",
                "onClosed INTERSTITIAL", "onImpression INTERSTITIAL"), loadAndShow("vungleInt", AdType.INTERSTITIAL));
    }
}
