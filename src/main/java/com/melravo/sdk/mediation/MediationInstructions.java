/*
 * Holds the mediation configuration as a set of fields exposed only through getters. EventsSender
 * reads the events URL from it, and Pam reads the mediation settings and preloaded placements.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

public class MediationInstructions implements Proguard.Keep {
    private String miVersion;
    /**
     * Target URL for event uploads. When it is null, EventsSender keeps pending files and does not
     * post them.
     */
    private String eventsUrl;
    private WaterfallInstructions interstitial;
    private RewardsInstructions rewards;
    /**
     * Rewarded ads use the same waterfall type as interstitials.
     */
    private WaterfallInstructions rewarded;
    /**
     * Pam.startPreloading reads this list's placements field, together with the mediation
     * settings.
     */
    private PlacementList preloadedPlacements;
    private AppMediationSettings mediationSettings;
    private boolean isRewardServerCallbackEnabled;

    public String getEventsUrl() {
        return eventsUrl;
    }

    public WaterfallInstructions getInterstitial() {
        return interstitial;
    }

    public RewardsInstructions getRewards() {
        return rewards;
    }

    public WaterfallInstructions getRewarded() {
        return rewarded;
    }

    public PlacementList getPreloadedPlacements() {
        return preloadedPlacements;
    }

    public AppMediationSettings getMediationSettings() {
        return mediationSettings;
    }

    public String getMiVersion() {
        return miVersion;
    }

    public boolean isRewardServerCallbackEnabled() {
        return isRewardServerCallbackEnabled;
    }
}
