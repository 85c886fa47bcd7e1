/*
 * A placement listener that keeps re-requesting ads. A load failure schedules a reload on
 * PreLoader's shared scheduler after a delay chosen by AdRetryUtils. A switch to UNAVAILABLE
 * reloads the placement at once. Every other callback is ignored. The activity is held for as long
 * as the listener stays registered with AdsManager, and it is the activity every reload uses.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;

import com.melravo.sdk.common.Logger;

import java.util.concurrent.TimeUnit;

final class RetryingAdsListener implements AdsListener {
    final AppMediationSettings mediationSettings;
    final Activity activity;

    RetryingAdsListener(AppMediationSettings mediationSettings, Activity activity) {
        this.mediationSettings = mediationSettings;
        this.activity = activity;
    }

    @Override
    public void onLoaded(String placement, AdType adType, String networkName) {
    }

    @Override
    public void onFailedToLoad(final String placement, final AdType adType, final AdError error) {
        // The delay comes from the error kind and the mediation settings.
        int delay = AdRetryUtils.getRetryDelaySeconds(error, mediationSettings);
        String message = "Placement " + placement + "failed to load, reason: '" + error.name() + "' will try again in : " + delay + " seconds.";
        Logger.logError(message);

        // The chain is scheduler, then RetryTask, then main thread, then PlacementReloader, then
        // PreLoader.loadPlacement. A failure of that reload arrives here again and schedules one
        // more attempt.
        PreLoader.retryExecutor.schedule(new RetryTask(this, placement, delay, adType), delay, TimeUnit.SECONDS);
    }

    @Override
    public void onImpression(String placement, AdType adType) {

    }

    @Override
    public void onClicked(String placement, AdType adType) {

    }

    @Override
    public void onOpened(String placement, AdType adType) {

    }

    @Override
    public void onClosed(String placement, AdType adType) {

    }

    @Override
    public void onFailedToShow(String placement, AdType adType, AdError error){

    }

    @Override
    public void onRewardedVideoCompleted(String placement, Reward reward) {

    }

    @Override
    public void onStateChanged(String placement, AdType adType, AdState state) {
        // Only UNAVAILABLE triggers an action: an immediate reload on the calling thread, with no
        // delay.
        switch (state) {
            case UNAVAILABLE:
                AdsManager.Placement failedPlacement = new AdsManager.Placement(placement, adType);
                PreLoader.loadPlacement(activity, failedPlacement);
                break;
        }
    }
}
