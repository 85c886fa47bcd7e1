/*
 * Runs the SDK's integration check over a rewarded placement served with one source from each of
 * six networks, and follows its progress through the lines logged under the tag PAM-TEST. It waits
 * for the finished line, then expects a loaded-and-calling-show line for every network and no line
 * containing ERROR.
 */
package com.melravo.sdk.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.Pam;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

public class IntegrationCheckTest extends ProvidersTestBase {
    @Test
    public void loadsAndShowsARewardedUnitOfEachNetworkInTurn() throws Exception {
        // Sources come in triples of network, app id and unit id, one triple per network.
        serve("integration", AdType.REWARDED_VIDEO, "ADMOB", "admob-app", "admob-rv", "FAN", "fan-app", "fan-rv",
                "IRONSOURCE", "is-key", "is-key:rv:1001", "UNITY", UNITY_GAME, "unity:video",
                "VUNGLE", VUNGLE_APP, "vungle-rv", "APPLOVIN", "al-key", "al:rv:x:zone-rv");

        Pam.testIntegration(activity);
        await("the check's end", () -> log().contains("* Finished."));

        List<String> log = log();
        for (String network : new String[]{"ADMOB", "FAN", "IRONSOURCE", "UNITY", "VUNGLE", "APPLOVIN"}) {
            // Each network is looked up on its own with anyMatch, so the order in which the check
            // visits the networks is not tested.
            assertTrue(network, log.stream().anyMatch(line -> line.startsWith("* " + network + " Loaded, calling show().")));
        }
        assertEquals(0, log.stream().filter(line -> line.contains("ERROR")).count());
    }

    private static List<String> log() {
        return ShadowLog.getLogsForTag("PAM-TEST").stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
