/*
 * Re-requests the placement named in a RetryTask, using that task's listener's activity and its ad
 * type.
 */
package com.melravo.sdk.mediation;

class PlacementReloader implements Runnable {
    final RetryTask retryTask;
    PlacementReloader(RetryTask retryTask) {
        this.retryTask = retryTask;
    }
    @Override
    public void run() {
        String message = "Scheduled load retry of failed placement: " + retryTask.placementName + " after: " + retryTask.delaySeconds + " seconds.";
        // A fresh Placement is built from the stored name and type. loadPlacement throws
        // IllegalStateException for any type other than rewarded video or interstitial.
        PreLoader.loadPlacement(retryTask.listener.activity, new AdsManager.Placement(retryTask.placementName, retryTask.adType));
    }
}
