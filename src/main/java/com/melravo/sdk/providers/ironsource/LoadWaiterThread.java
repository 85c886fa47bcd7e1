/*
 * Waits off the main thread for one load request to settle, then hands the result to the main
 * thread.
 */
package com.melravo.sdk.providers.ironsource;

import com.melravo.sdk.common.AndroidUtils;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.providers.common.PlacementStateTracker;

class LoadWaiterThread extends Thread {
    final IronSourceManager manager;
    final IronSourceManager.AdKey adKey;
    final AdListener listener;

    LoadWaiterThread(IronSourceManager manager, IronSourceManager.AdKey adKey, AdListener listener) {
        this.manager = manager;
        this.adKey = adKey;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Blocks for up to the manager's loadTimeoutMillis until the key reaches NO_FILL or READY.
        // Whatever awaitState returns, including null, is passed on, and LoadResultNotifier treats
        // null as a timeout.
        final PlacementStateTracker.State state = manager.stateTracker.awaitState(adKey.toKey(), manager.loadTimeoutMillis,
                PlacementStateTracker.State.NO_FILL, PlacementStateTracker.State.READY);
        AndroidUtils.runOnMainThread(new LoadResultNotifier(LoadWaiterThread.this, state));
    }
}
