/*
 * Delivers one load outcome from a LoadWaiterThread to the listener that started the load, on the
 * main thread. A null state becomes TIMEOUT, READY becomes onLoaded with the provider name for the
 * ad type, and NO_FILL becomes a no-fill failure.
 */
package com.melravo.sdk.providers.ironsource;

import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.providers.common.PlacementStateTracker;

class LoadResultNotifier implements Runnable {
    final LoadWaiterThread waiter;
    final PlacementStateTracker.State state;

    LoadResultNotifier(LoadWaiterThread waiter, PlacementStateTracker.State state) {
        this.waiter = waiter;
        this.state = state;
    }

    @Override
    public void run() {
        if (state == null) {
            waiter.listener.onFailedToLoad(AdError.TIMEOUT);
        } else switch (state) {
        case READY:
            waiter.listener.onLoaded(waiter.adKey.adType == AdType.REWARDED_VIDEO ?
                    "IronSourceRewardedVideoProvider" : "IronSourceInterstitialProvider");
            break;
        // Any other state, such as LOADING, delivers nothing.
        case NO_FILL:
            waiter.listener.onFailedToLoad(AdError.NO_FILL);
        }
    }
}
