/*
 * Adapts Vungle placements to the mediation AdNetworkAdapter contract, using static state shared
 * by all instances: one app id, application context, init latch and PlacementStateTracker. load
 * runs on a new thread that starts SDK init if needed and waits a bounded time on the latch. It
 * then applies privacy consent, requests the ad, and waits on the tracker for READY or NO_FILL,
 * which the static load and init callbacks set. showAd plays a playable placement and sends
 * Vungle's start, error and end callbacks through the notify helpers. Each helper logs an event
 * code and posts the listener call to the main thread. Init is started again whenever Vungle
 * reports it is not initialized.
 */
package com.melravo.sdk.providers.vungle;

import android.content.Context;

import com.melravo.sdk.PrivacyPrefs;
import com.melravo.sdk.common.AndroidUtils;
import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkAdapter;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.providers.common.AdEventLogger;
import com.melravo.sdk.providers.common.PlacementStateTracker;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VungleFullScreenAdProvider implements AdNetworkAdapter, Proguard.KeepMethods {
    private final AppMediationSettings settings;
    /**
     * Static, so it is keyed by placement id across all instances. It is written by the static
     * load callback and by the init callback's auto-cache event.
     */
    private static PlacementStateTracker placementStateTracker = new PlacementStateTracker();
    /**
     * Static and checked in the constructor, so the whole process uses one Vungle app id.
     */
    private static String appId;
    /**
     * Holds the application context, so keeping it in a static field does not keep an Activity
     * alive. Each new instance overwrites it.
     */
    private static Context appContext;
    private final AdType adType;
    private AdListener listener;
    private final String placementId;
    /**
     * Null until the first load. initializeVungleSdk replaces it each time a new init starts, so a
     * load may await a newer latch than the one that existed when it began.
     */
    private static CountDownLatch initLatch;
    private AdEventLogger tracker;

    public VungleFullScreenAdProvider(final Context context, final String appId, final String placementId, final AdType adType, final AppMediationSettings settings) {
        // The static context is set before the app id check, so it is overwritten even when the
        // constructor then throws.
        this.appContext = context.getApplicationContext();
        this.adType = adType;
        // The first id is always accepted, and a later instance must use the same id. For example,
        // "A" then "A" passes, but "A" then "B" throws.
        if (this.appId != null && !this.appId.equals(appId)) {
            throw new IllegalStateException("Vungle App can use only one Vungle app Id.");
        }
        this.appId = appId;
        this.placementId = placementId;
        this.settings = settings;
        tracker = new AdEventLogger(AdNetworkType.VUNGLE, adType, appId, placementId);
    }

    /**
     * Skips only while a latch is still open. Once the latch has been counted down, a later call
     * starts a fresh init, which the error-code-9 paths rely on. Synchronized, so two first loads
     * start one init and wait on one latch.
     */
    private static synchronized void initializeVungleSdk() {
        if (initLatch != null && initLatch.getCount() > 0) {
            // Already initializing - do nothing
            return;
        }
        // Each init attempt gets a fresh latch. Success and error both count it down, so waiters
        // are released either way, and only Vungle.isInitialized tells the two outcomes apart.
        initLatch = new CountDownLatch(1);
        Vungle.init(appId, appContext, new InitCallback() {

            @Override
            public void onSuccess() {
                initLatch.countDown();
            }

            @Override
            public void onError(Throwable throwable) {
                initLatch.countDown();
                Logger.logError("Failed to initialize: ", throwable);
            }

            @Override
            public void onAutoCacheAdAvailable(String placementId) {
                // Placements that the SDK caches by itself become READY without any loadAd call,
                // which can end a pending wait early.
                placementStateTracker.setState(placementId, PlacementStateTracker.State.READY);
            }
        });
    }

    /**
     * One static callback serves every loadAd call. The placement id it receives picks the tracker
     * entry to update.
     */
    private static LoadAdCallback loadCallback = new LoadAdCallback() {
        @Override
        public void onAdLoad(String placementId) {
            try{
                placementStateTracker.setState(placementId, PlacementStateTracker.State.READY);
            }
            catch (Throwable t) {
                CrashReporter.getInstance().recordException(t);
            }
        }

        @Override
        public void onError(String placementId, Throwable throwable) {
            try {
                // The cast assumes a VungleException. If it fails, the catch below swallows it and
                // the placement still falls through to NO_FILL.
                VungleException vpe = (VungleException)throwable;

                // The early return leaves the placement in LOADING, so a waiting load ends only if
                // another state arrives or its timeout passes.
                if (vpe.getExceptionCode() == 8)
                {
                    return; // Error code 8 is ignored - the placement state is left as is
                }
                else if (vpe.getExceptionCode() == VungleException.VUNGLE_NOT_INTIALIZED) {
                    // Initialize again to try and recover from the problem
                    initializeVungleSdk();
                }
            }
            catch (Exception e) {
                String message = placementId + ": " + throwable.getLocalizedMessage();
            }
            // Every error except code 8 ends here, which releases the waiting load as a failure.
            placementStateTracker.setState(placementId, PlacementStateTracker.State.NO_FILL);
            Logger.logError("Failed to load: ", throwable);
        }
    };

    /**
     * Each notify helper logs its event code on the calling thread, then posts the listener call
     * to the main thread inside its own catch. The outer catch covers failures in logging or
     * posting.
     */
    private void notifyAdLoaded() {
        try {
            tracker.logEvent("OL");
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onLoaded("VungleFullScreenAd");
                        } catch (Throwable t) {
                            CrashReporter.getInstance().recordException(t);
                        }
                    }
                });
            }
        }
        catch (Throwable t) {
        CrashReporter.getInstance().recordException(t);
        }
    }

    private void notifyFailedToLoad() {
        try {
            // Every load failure, including a timeout, an init that did not finish and no fill, is
            // reported as INTERNAL_ERROR.
            tracker.logEvent("OF", "re", AdError.INTERNAL_ERROR.name());
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
                        } catch (Throwable t) {
                            CrashReporter.getInstance().recordException(t);
                        }
                    }
                });
            }
        }
        catch (Throwable t) {
            CrashReporter.getInstance().recordException(t);
        }
    }

    private void notifyAdStart() {
        try{
            tracker.logEvent("OO");
            if(listener != null){
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onOpened();
                        }
                        catch (Throwable t) {
                            CrashReporter.getInstance().recordException(t);
                        }
                    }
                });
            }
        }
        catch (Throwable t) {
            CrashReporter.getInstance().recordException(t);
        }
    }

    private void notifyFailedToShow() {
        try{
            tracker.logEvent("OFS");
            if(listener != null){
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            listener.onFailedToShow(AdError.SHOW_FAILED);
                        }
                        catch (Throwable t) {
                            CrashReporter.getInstance().recordException(t);
                        }
                    }
                });
            }
        }
        catch (Throwable t) {
            CrashReporter.getInstance().recordException(t);
        }
    }

    /**
     * A reward is sent only when playback completed on a rewarded video, and a click adds OIC and
     * onClicked. Every end then logs OC and OI. For example, a completed rewarded video that was
     * clicked logs ORC, OIC, OC, OI.
     */
    private void notifyAdEnd(final boolean wasSuccessful, final boolean wasCallToActionClicked) {
        try {
            if(wasSuccessful){
                if (adType == AdType.REWARDED_VIDEO) {
                    tracker.logEvent("ORC");
                    if (listener != null) {
                        AndroidUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    listener.onRewardedVideoCompleted(null);
                                }
                                catch (Throwable t) {
                                    CrashReporter.getInstance().recordException(t);
                                }
                            }
                        });
                    }
                }
            }

            if (wasCallToActionClicked) {
                tracker.logEvent("OIC");
                if (listener != null) {
                    AndroidUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                listener.onClicked();
                            }
                            catch (Throwable t) {
                                CrashReporter.getInstance().recordException(t);
                            }
                        }
                    });
                }
            }

            // The impression is counted at the end of playback, once per end, and is delivered
            // after onClosed, together with onNoLongerAvailable.
            tracker.logEvent("OC");
            tracker.logEvent("OI");
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            listener.onClosed();
                            listener.onImpression();
                            listener.onNoLongerAvailable();
                        }
                        catch (Throwable t) {
                            CrashReporter.getInstance().recordException(t);
                        }
                    }
                });
            }
        }
        catch (Throwable t) {
            CrashReporter.getInstance().recordException(t);
        }
    }

    public AdType getAdType() {
        return adType;
    }

    @Override
    public void load(final Context context) {
        try{
        tracker.logEvent("LC");
        new Thread() {
            @Override
            public void run() {
                try {
                    // This null check is outside the lock, so two first loads may both call
                    // initializeVungleSdk. Its synchronized latch check keeps that to one init.
                    if (initLatch == null) {
                        initializeVungleSdk();
                    }
                    // The wait is bounded, and its boolean result is ignored. Vungle.isInitialized
                    // decides what happens next, so both an init timeout and an init error end as
                    // failure unless init finished meanwhile.
                    initLatch.await(settings.getVungleMaxSecondsToWaitForInit(), TimeUnit.SECONDS);
                    if (Vungle.isInitialized()) {
                        Pam.PrivacyConsent consent = PrivacyPrefs.getInstance(context).getNetworkConsent(AdNetworkType.VUNGLE);
                        if (consent != Pam.PrivacyConsent.UNKNOWN) {
                            // NON_RESTRICTED opts in, and any other known value opts out. UNKNOWN
                            // leaves Vungle's consent setting untouched.
                            Vungle.updateConsentStatus(consent == Pam.PrivacyConsent.NON_RESTRICTED ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT, "1.0.0");
                        }
                        // LOADING is set before loadAd, so a READY or NO_FILL left from an earlier
                        // load of this placement is replaced before the wait starts.
                        placementStateTracker.setState(placementId, PlacementStateTracker.State.LOADING);
                        Vungle.loadAd(placementId, loadCallback);
                        // The seconds are multiplied to milliseconds as int, so 30 gives 30000. A
                        // null result is treated as failure below, along with NO_FILL.
                        PlacementStateTracker.State state = placementStateTracker.awaitState(placementId, settings.getLoadAdTimeoutSeconds() * 1000, PlacementStateTracker.State.READY, PlacementStateTracker.State.NO_FILL);

                        if (state == null || state == PlacementStateTracker.State.NO_FILL ) {
                            notifyFailedToLoad();
                        } else {
                            notifyAdLoaded();
                        }
                    } else {
                        notifyFailedToLoad();
                    }
                }
                catch (Throwable t) {
                    Logger.logError("error: ", t);
                    CrashReporter.getInstance().recordException(t);
                    notifyFailedToLoad();
                }
            }
        }.start();

        }
        catch (Throwable t) {
            // Only failures before the worker thread starts land here. They are recorded, but the
            // listener is not told.
            CrashReporter.getInstance().recordException(t);
        }
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean showAd(final Context context) {
        try {
            tracker.logEvent("SC");
            // canPlayAd gates playback. When it returns false, showAd logs an error and returns
            // false without calling the listener.
            if (Vungle.canPlayAd(placementId)) {
                Vungle.playAd(placementId, null, new PlayAdCallback() {
                    @Override
                    public void onAdStart(String placementId) {
                        notifyAdStart();
                    }

                    @Override
                    public void onError(String placementId, Throwable throwable) {
                        Logger.logError("Failed to play ad: ", throwable);
                        VungleException vpe = (VungleException)throwable;
                        // Init is restarted for later loads, but this show is still reported as
                        // failed.
                        if (vpe.getExceptionCode() == VungleException.VUNGLE_NOT_INTIALIZED) {
                            // Initialize again to try and recover from the problem
                            initializeVungleSdk();
                        }
                        notifyFailedToShow();
                    }

                    @Override
                    public void onAdEnd(String placementId, boolean completed, boolean isCTAClicked) {
                        notifyAdEnd(completed, isCTAClicked);
                    }
                });
                // True means playback was requested. Start, end or error arrive later through the
                // callbacks above.
                return true;
            } else {
                Logger.logError("Expecting ad to be ready but got can't play: " + placementId);
                return false;
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().recordException(t);
            return false;
        }
    }

    /**
     * No per-instance cleanup is done. The static SDK state, context and tracker outlive each
     * adapter.
     */
    @Override
    public void destroy() {
    }

}
