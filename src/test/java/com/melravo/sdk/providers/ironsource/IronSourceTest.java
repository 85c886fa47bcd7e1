/*
 * Tests the ironSource rewarded and interstitial providers: callback sequences through Pam and how
 * NON_RESTRICTED consent reaches the network. It also tests, with the adapter alone, a load
 * timeout and a load after a no fill.
 */
package com.melravo.sdk.providers.ironsource;

import static org.junit.Assert.assertEquals;

import com.ironsource.mediationsdk.IronSource;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.providers.ProvidersTestBase;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class IronSourceTest extends ProvidersTestBase {
    @Test
    public void loadsAndShowsTheInstanceOfTheUnitWithTheConsent() throws Exception {
        Pam.setPrivacyConsent(activity, Pam.PrivacyConsent.NON_RESTRICTED, AdNetworkType.IRONSOURCE);
        serve("isRv", AdType.REWARDED_VIDEO, "IRONSOURCE", "is-key", "is-key:rv:1001");
        serve("isInt", AdType.INTERSTITIAL, "IRONSOURCE", "is-key", "is-key:int:1002");

        assertEquals(Arrays.asList("onLoaded REWARDED_VIDEO IronSourceRewardedVideoProvider", "onOpened REWARDED_VIDEO",
                "onImpression REWARDED_VIDEO", "onRewardedVideoCompleted Reward{name='coins', amount='10'}",
                "onClosed REWARDED_VIDEO"), loadAndShow("isRv", AdType.REWARDED_VIDEO));
        // NON_RESTRICTED sets consent to TRUE and the do_not_sell metadata to the string "false".
        assertEquals(Boolean.TRUE, IronSource.consent);
        assertEquals("false", IronSource.metaData.get("do_not_sell"));
        // Unlike the rewarded placement, the interstitial sequence has no onImpression.
        assertEquals(Arrays.asList("onLoaded INTERSTITIAL IronSourceInterstitialProvider", "onOpened INTERSTITIAL",
                "onClosed INTERSTITIAL"), loadAndShow("isInt", AdType.INTERSTITIAL));
    }

    @Test
    public void anInstanceThatNeverAnswersTimesOut() throws Exception {
        // The wait is set by the first init in the process, which may have come with other settings.
        long wait = IronSourceManager.getInstance().loadTimeoutMillis;
        // Shortened to one second so the test ends quickly; the finally block restores the
        // process-wide value for later tests.
        IronSourceManager.getInstance().loadTimeoutMillis = 1000;
        IronSource.answer = IronSource.Answer.NONE;
        try {
            assertEquals(Collections.singletonList("onFailedToLoad TIMEOUT"), loadAlone(
                    new IronSourceInterstitialProvider(activity, "is-key", "is-key:int:2001", new AppMediationSettings())));
        } finally {
            IronSourceManager.getInstance().loadTimeoutMillis = wait;
        }
    }

    @Test
    public void aLoadAfterANoFillWaitsForItsOwnAnswer() throws Exception {
        IronSourceInterstitialProvider adapter = new IronSourceInterstitialProvider(activity, "is-key", "is-key:int:2002",
                new AppMediationSettings());
        // The same adapter loads twice. Each loadAlone returns the first callback heard, so the
        // second load reports its own fill rather than the earlier NO_FILL.
        IronSource.answer = IronSource.Answer.NO_FILL;
        assertEquals(Collections.singletonList("onFailedToLoad NO_FILL"), loadAlone(adapter));
        IronSource.answer = IronSource.Answer.FILL;
        assertEquals(Collections.singletonList("onLoaded IronSourceInterstitialProvider"), loadAlone(adapter));
    }
}
