/*
 * Adapts Unity Monetization full-screen placements to the mediation AdNetworkAdapter contract.
 * load initializes the SDK once per process and passes privacy consent as metadata. It then waits
 * on a new thread, through UnityAdsBridge, for the placement to become ready, and reports the
 * outcome to the listener on the main thread. showAd shows a ready SHOW_AD placement and turns
 * Unity's start and finish callbacks into open, impression, reward, close and failure events. Each
 * event is logged as a short code through the AdEventLogger built in the constructor, and most
 * listener calls are wrapped so that their exceptions are recorded instead of thrown.
 */
package com.melravo.sdk.providers.unity;

import android.app.Activity;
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
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.util.concurrent.atomic.AtomicBoolean;

public class UnityFullScreenAdProvider implements AdNetworkAdapter, Proguard.KeepMethods {
    /**
     * Static and shared by every instance, so the Unity SDK is initialized by at most one load,
     * however many placements exist. The flag stays set after a failed init, so init is not tried
     * again.
     */
    private static AtomicBoolean sdkInitialized = new AtomicBoolean(false);

    private final AppMediationSettings settings;
    private final AdType adType;
    /**
     * Written by setListener and read from the load thread and from SDK callbacks. While it is
     * null, events are still logged but nobody is notified.
     */
    private AdListener listener;
    /**
     * Holds only the part of the constructor's id that follows the first colon. This is the id the
     * Unity SDK is asked about.
     */
    private final String placementId;
    private AdEventLogger tracker;
    private final String appId;

    public UnityFullScreenAdProvider(final Activity activity, final String appId, final String placementId, final AdType adType, final AppMediationSettings settings) {
        // The id must contain a colon, so "abc:video" becomes "video". Without a colon, index 1 is
        // out of range and the constructor throws.
        this.placementId = placementId.split(":")[1];
        this.adType = adType;
        this.settings = settings;
        this.appId = appId;
        // Uses the constructor parameter, not the field, so logged events carry the full id with
        // its prefix while the SDK sees only the split part.
        tracker = new AdEventLogger(AdNetworkType.UNITY, adType, appId, placementId);
    }

    public AdType getAdType() {
        return adType;
    }

    @Override
    public void load(final Context context) {
        try{
            tracker.logEvent("LC");
            // An atomic check-and-set, so only the first caller sees false and starts init. A
            // concurrent second load skips init rather than repeating it.
            if (!sdkInitialized.getAndSet(true)) {
                // On the first load, context must be an Activity. Otherwise the cast throws, the
                // outer catch records and reports it, and the flag is already set.
                UnityAdsBridge.initialize((Activity) context, appId, settings.isInTestMode());
            }

            // With UNKNOWN consent nothing is sent to Unity. Any known value becomes one boolean,
            // true only for NON_RESTRICTED, written under both consent keys.
            Pam.PrivacyConsent consent = PrivacyPrefs.getInstance(context).getNetworkConsent(AdNetworkType.UNITY);
            if (consent != Pam.PrivacyConsent.UNKNOWN) {
                MetaData consentMetaData = new MetaData(context);
                boolean consented = consent == Pam.PrivacyConsent.NON_RESTRICTED;
                consentMetaData.set("gdpr.consent", consented);
                consentMetaData.set("privacy.consent", consented);
                consentMetaData.commit();
            }
            // loadWithTimeout blocks for up to the configured timeout, so each load starts its own
            // thread and load itself returns at once.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Both callbacks run on this worker thread. They log there and switch to
                        // the main thread only to call the listener.
                        UnityAdsBridge.loadWithTimeout(placementId, new LoadCallback() {
                            @Override
                            public void onLoadFailed() {
                                // Every non-READY result, including a timeout, is reported as
                                // NO_FILL.
                                tracker.logEvent("OF", "re", AdError.NO_FILL.name());
                                if (listener != null) {
                                    AndroidUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                listener.onFailedToLoad(AdError.NO_FILL);
                                            } catch (Throwable t) {
                                                CrashReporter.getInstance().recordException(t);
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onLoaded() {
                                tracker.logEvent("OL");
                                if (listener != null) {
                                    AndroidUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                listener.onLoaded("UnityFullScreenAd");
                                            } catch (Throwable t) {
                                                CrashReporter.getInstance().recordException(t);
                                            }
                                        }
                                    });
                                }
                            }
                        }, settings.getLoadAdTimeoutSeconds());
                    } catch (Throwable e) {
                        // Reached if the wait or a callback throws on the worker thread. It is
                        // reported as INTERNAL_ERROR rather than NO_FILL.
                        Logger.logError("error: ", e);
                        CrashReporter.getInstance().recordException(e);
                        tracker.logEvent("OF", "re", AdError.INTERNAL_ERROR.name());
                        if (listener != null) {
                            AndroidUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailedToLoad(AdError.INTERNAL_ERROR);
                                }
                            });
                        }
                    }
                }
            }.start();
        }
        catch (Throwable t) {
            // Failures before the thread starts are recorded and reported as INTERNAL_ERROR.
            CrashReporter.getInstance().recordException(t);
            tracker.logEvent("OF", "re", AdError.INTERNAL_ERROR.name());
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailedToLoad(AdError.INTERNAL_ERROR);
                    }
                });
            }
        }

    }

    @Override
    public void setListener(final AdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean showAd(final Context context) {
        try {
            tracker.logEvent("SC");
            // Only a placement the SDK already reports as ready can be shown. Otherwise showAd
            // returns false and the listener is not notified.
            if (UnityMonetization.isReady(placementId)) {
                PlacementContent placementContent = UnityMonetization.getPlacementContent(placementId);
                // Only SHOW_AD content is cast and shown. Any other type is written to the crash
                // log, and false is returned.
                if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                    ((ShowAdPlacementContent) placementContent).show((Activity) context, new IShowAdListener() {
                        // The whole finish handling, logging included, is posted to the main
                        // thread. onAdStarted, by contrast, logs on the thread the SDK calls it
                        // on.
                        @Override
                        public void onAdFinished(final String placementId, final UnityAds.FinishState finishState) {
                            AndroidUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean failed = false;
                                    boolean notifyComplete = false;
                                    boolean closed = false;
                                    // ERROR means failed and SKIPPED means closed without a
                                    // reward. COMPLETED closes, with a reward only for
                                    // REWARDED_VIDEO.
                                    switch (finishState) {
                                        case ERROR:
                                            Logger.logError(placementId + " failed to show ");
                                            failed = true;
                                            break;
                                        case SKIPPED:
                                            closed = true;
                                            break;
                                        case COMPLETED:
                                            if (adType == AdType.REWARDED_VIDEO) {
                                                notifyComplete = true;
                                            }
                                            closed = true;
                                            break;
                                    }

                                    // Events are logged before any listener call, in the order
                                    // failure, reward, close. A completed rewarded video logs ORC
                                    // then OC, and a skipped one logs only OC.
                                    if (failed) {
                                        tracker.logEvent("OFS");
                                    }
                                    if (notifyComplete) {
                                        tracker.logEvent("ORC");
                                    }
                                    if (closed) {
                                        tracker.logEvent("OC");
                                    }

                                    try {
                                        // Listener calls follow the same order as the log. A
                                        // completed rewarded video gives onRewardedVideoCompleted,
                                        // then onClosed, then onNoLongerAvailable, while ERROR
                                        // gives only onFailedToShow.
                                        if(listener != null){
                                            if (failed) {
                                                listener.onFailedToShow(AdError.SHOW_FAILED);
                                            }
                                            if (notifyComplete) {
                                                listener.onRewardedVideoCompleted(null);
                                            }
                                            if (closed) {
                                                listener.onClosed();
                                                listener.onNoLongerAvailable();
                                            }
                                        }
                                    }
                                    catch (Throwable t) {
                                        CrashReporter.getInstance().recordException(t);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAdStarted(final String placementId) {
                            try{
                                // Start counts as both opened and impression. Both codes are
                                // logged right away, and both listener calls go out together in
                                // one main-thread task.
                                tracker.logEvent("OO");
                                tracker.logEvent("OI");
                                if(listener != null){
                                    AndroidUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                listener.onOpened();
                                                listener.onImpression();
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
                    });
                    // True means the show was requested, not that the ad appeared. The outcome
                    // arrives later through onAdStarted and onAdFinished.
                    return true;
                } else {
                    CrashReporter.getInstance().log("Got wrong type placement for: " + placementId + " got: " + placementContent.getType());
                }
            }
            return false;
        } catch (Throwable e) {
            Logger.logError("error:", e);
            CrashReporter.getInstance().recordException(e);
            // Any exception makes the result false, including a context that is not an Activity
            // and so fails the cast in show.
            return false;
        }
    }

    /**
     * No per-instance cleanup is done. Initialization and placement state are process-wide and
     * outlive each adapter.
     */
    @Override
    public void destroy() {
    }

}
