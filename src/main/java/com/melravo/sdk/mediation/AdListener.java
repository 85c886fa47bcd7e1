package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * Load and show results of one ad, from an adapter or a wrapper of it.
 */
public interface AdListener extends Proguard.KeepMethods {
    /**
     * @param networkName the name of what loaded the ad
     */
    void onLoaded(String networkName);

    void onFailedToLoad(AdError error);

    void onFailedToShow(AdError error);

    void onImpression();

    void onClosed();

    /**
     * The loaded ad can no longer be shown.
     */
    void onNoLongerAvailable();

    void onClicked();

    void onOpened();

    void onRewardedVideoCompleted(Reward reward);
}
