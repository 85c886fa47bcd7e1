/*
 * Carries one pending reload of a placement. The scheduler thread runs run() after the delay, and
 * run() only passes a PlacementReloader to the main thread, where the actual load happens.
 * delaySeconds is kept for the reloader's message and does not affect the timing.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.AndroidUtils;

class RetryTask implements Runnable {
    final RetryingAdsListener listener;
    final String placementName;
    final int delaySeconds;
    final AdType adType;
    RetryTask(RetryingAdsListener listener, String placementName, int delaySeconds, AdType adType) {
        this.listener = listener;
        this.placementName = placementName;
        this.delaySeconds = delaySeconds;
        this.adType = adType;
    }
    @Override
    public void run() {
        // The reload is moved to the main thread so that AdsManager loads are not started from the
        // scheduler thread.
        AndroidUtils.runOnMainThread(new PlacementReloader(this));
    }
}
