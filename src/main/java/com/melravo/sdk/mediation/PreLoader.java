/*
 * Starts ad preloading once per process. It registers a RetryingAdsListener with AdsManager and
 * then requests every configured placement. loadPlacement routes each placement to the AdsManager
 * load call for its ad type. The shared single-thread scheduler is where RetryingAdsListener
 * queues its delayed reloads.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.melravo.sdk.common.Logger;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

class PreLoader {


    /**
     * The flag makes later startPreloading calls log a warning and return without registering
     * another retry listener.
     */
    private static AtomicBoolean preloadStarted = new AtomicBoolean(false);

    /**
     * One worker thread runs every scheduled retry in order. That thread only hands each reload
     * off to the main thread.
     */
    static final ScheduledExecutorService retryExecutor = Executors.newScheduledThreadPool(1);

    static void startPreloading(final AppMediationSettings mediationSettings, @NonNull final Activity activity, @NonNull List<AdsManager.Placement> placements) {


        if (preloadStarted.get()) {
            Logger.logWarning("PreLoader::startPreloading Already called, aborting.");
            return;
        }
        preloadStarted.set(true);

        RetryingAdsListener retryListener = new RetryingAdsListener(mediationSettings, activity);
        // The listener is registered before the first loads so that failures from those loads are
        // already caught and retried.
        AdsManager.addListener(retryListener);

        for (AdsManager.Placement placement : placements) {
            loadPlacement(activity, placement);
        }
    }

    /**
     * Only rewarded video and interstitial are handled; any other ad type throws
     * IllegalStateException.
     */
    static void loadPlacement(@NonNull Activity activity, AdsManager.Placement placement) {
        switch (placement.adType) {
            case REWARDED_VIDEO:
                AdsManager.loadRewardedVideo(activity, placement.placementName, true);
                break;
            case INTERSTITIAL:
                AdsManager.loadInterstitial(activity, placement.placementName, true);
                break;

            default:
                throw new IllegalStateException("Unsupported ad type: " + placement.adType);
        }
    }
}
