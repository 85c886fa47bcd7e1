/*
 * Carries Unity Monetization placement events into one shared PlacementStateTracker and lets
 * callers block until a placement reaches READY or NO_FILL. The static listener handed to the SDK
 * in initialize turns each placement content state into a tracker state, and a services error
 * marks every placement as no-fill. loadWithTimeout waits on that same tracker, so states only
 * arrive after initialize has registered the listener. Callers of loadWithTimeout are blocked for
 * up to the timeout, so it belongs on a background thread.
 */
package com.melravo.sdk.providers.unity;

import android.app.Activity;

import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.providers.common.PlacementStateTracker;
import com.unity3d.services.UnityServices;
import com.unity3d.services.monetization.IUnityMonetizationListener;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

class UnityAdsBridge {
    /**
     * Shared by all placements and all callers. Only the listener below writes to it, and
     * loadWithTimeout only reads from it.
     */
    private static PlacementStateTracker placementStateTracker = new PlacementStateTracker();

    private static IUnityMonetizationListener listener = new IUnityMonetizationListener() {
        @Override
        public void onPlacementContentReady(final String placementId, final PlacementContent placementContent) {
            updatePlacementState(placementId, placementContent);
        }

        @Override
        public void onPlacementContentStateChange(final String placementId, final PlacementContent placementContent, final UnityMonetization.PlacementContentState previousState, final UnityMonetization.PlacementContentState newState) {
            updatePlacementState(placementId, placementContent);
        }

        @Override
        public void onUnityServicesError(final UnityServices.UnityServicesError error, final String message) {
            // A services error is not tied to one placement, so every tracked placement switches
            // to NO_FILL. This lets a pending loadWithTimeout finish as a failure instead of
            // waiting out its timeout.
            placementStateTracker.markAllNoFill();
        }
    };

    /**
     * READY maps to READY. DISABLED, NO_FILL and NOT_AVAILABLE all map to NO_FILL, and WAITING
     * maps to LOADING. Any other content state leaves the tracker entry unchanged.
     */
    private static void updatePlacementState(String placementId, PlacementContent placementContent) {
        switch (placementContent.getState()) {
            case READY:
                placementStateTracker.setState(placementId, PlacementStateTracker.State.READY);
                break;
            case DISABLED:
            case NO_FILL:
            case NOT_AVAILABLE:
                placementStateTracker.setState(placementId, PlacementStateTracker.State.NO_FILL);
                break;
            case WAITING:
                placementStateTracker.setState(placementId, PlacementStateTracker.State.LOADING);
                break;
        }
    }

    static void initialize(final Activity activity, final String appId, final boolean testMode) {
        try {
            // Exceptions from SDK init are recorded, not thrown, so a failed init shows up only in
            // the results of later loads.
            UnityMonetization.initialize(activity, appId, listener, testMode);
        } catch (Exception e) {
            CrashReporter.getInstance().recordException(e);
        }
    }

    static void loadWithTimeout(final String placementId, final LoadCallback callback, final int loadTimeoutSeconds) {
        // The wait is in milliseconds, so 30 seconds gives 30000 ms. The seconds are multiplied as
        // int, so values above 2147483 overflow.
        PlacementStateTracker.State state = placementStateTracker.awaitState(placementId, loadTimeoutSeconds * 1000, PlacementStateTracker.State.READY, PlacementStateTracker.State.NO_FILL);
        // The callback runs on the calling thread. Anything but READY, including a timeout, goes
        // to onLoadFailed.
        if (state == PlacementStateTracker.State.READY) {
            callback.onLoaded();
        } else {
            callback.onLoadFailed();
        }
    }

}
