/*
 * Callbacks an app implements to follow its ad placements. Each callback names the placement and,
 * except the reward callback, the ad type. Load and show failures carry an AdError, a completed
 * rewarded video carries its Reward, and onStateChanged reports a placement's availability.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * What the app hears of its placements; added with Pam.addAdsManagerListener.
 */
public interface AdsListener extends Proguard.KeepMethods {
    void onLoaded(String placement, AdType adType, String networkName);

    void onFailedToLoad(String placement, AdType adType, AdError error);

    void onImpression(String placement, AdType adType);

    void onClicked(String placement, AdType adType);

    void onOpened(String placement, AdType adType);

    void onClosed(String placement, AdType adType);

    void onFailedToShow(String placement, AdType adType, AdError error);

    void onRewardedVideoCompleted(String placement, Reward reward);

    void onStateChanged(String placement, AdType adType, AdState state);
}
