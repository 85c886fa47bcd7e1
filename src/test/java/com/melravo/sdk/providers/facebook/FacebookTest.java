/*
 * Loads and shows an Audience Network rewarded placement and then an interstitial through Pam,
 * checking each callback sequence in order. Between the two it checks that the network was
 * initialised, which the first load needs.
 */
package com.melravo.sdk.providers.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.ads.AudienceNetworkAds;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.providers.ProvidersTestBase;

import org.junit.Test;

import java.util.Arrays;

public class FacebookTest extends ProvidersTestBase {
    @Test
    public void initialisesThenLoadsAndShows() throws Exception {
        serve("fanRv", AdType.REWARDED_VIDEO, "FAN", "fan-app", "fan-rv");
        serve("fanInt", AdType.INTERSTITIAL, "FAN", "fan-app", "fan-int");

        assertEquals(Arrays.asList("onLoaded REWARDED_VIDEO FacebookRewardedVideoProvider", "onOpened REWARDED_VIDEO",
                "onImpression REWARDED_VIDEO", "onRewardedVideoCompleted Reward{name='coins', amount='10'}",
                "onClosed REWARDED_VIDEO"), loadAndShow("fanRv", AdType.REWARDED_VIDEO));
        // Initialisation happens as part of the first placement's load; the test does not
        // initialise the network itself.
        assertTrue(AudienceNetworkAds.initialized);
        assertEquals(Arrays.asList("onLoaded INTERSTITIAL FacebookInterstitialProvider", "onOpened INTERSTITIAL",
                "onImpression INTERSTITIAL", "onClosed INTERSTITIAL"), loadAndShow("fanInt", AdType.INTERSTITIAL));
    }
}
