/*
 * Adapts an Audience Network rewarded video to the mediation AdNetworkAdapter contract. Each load
 * destroys the previous ad, creates a new RewardedVideoAd with an anonymous listener, arms a
 * LoadTimeout and starts the request; load results cancel the timeout and reach the mediation
 * listener only if it had not fired first. Callbacks log short event codes through AdEventLogger
 * and post mediation listener calls to the main thread, recording any Throwable with
 * CrashReporter. A flag shared by the impression and completion callbacks keeps the "OI" event to
 * one per load, and showAd itself reports onOpened after a successful show.
 */
package com.melravo.sdk.providers.facebook;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.melravo.sdk.common.AndroidUtils;
import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkAdapter;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.providers.common.AdEventLogger;
import com.melravo.sdk.providers.common.LoadTimeout;

import java.util.concurrent.atomic.AtomicBoolean;

public class FacebookRewardedVideoProvider implements AdNetworkAdapter, Proguard.KeepMethods {

    /**
     * The same id is handed to AdEventLogger as the ad unit id and is used to create each
     * RewardedVideoAd.
     */
    private String placementId;
    /**
     * Replaced on each load and null before the first one, so showAd before any load fails inside
     * its try and returns false.
     */
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Read again when each posted runnable runs, while the timeout keeps the listener it was given
     * when load ran.
     */
    private AdListener listener;

    // Ensures the impression event is sent only once per load
    private AtomicBoolean impressionLogged = new AtomicBoolean(false);
    private AdEventLogger eventLogger;
    private LoadTimeout timeout;

    public FacebookRewardedVideoProvider(Context context, String adInstanceId, String placementId, AppMediationSettings appMediationSettings) {
        this.placementId = placementId;
        this.eventLogger = new AdEventLogger(AdNetworkType.FAN, AdType.REWARDED_VIDEO, adInstanceId, placementId);
        this.timeout = new LoadTimeout(appMediationSettings.getLoadAdTimeoutSeconds());
    }

    public String name() {
        return "FacebookRewardedVideoProvider";
    }

    @Override
    public void destroy() {
        try {
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy();
            }
            // Cancelling here keeps a pending TIMEOUT from reaching the listener after the ad has
            // been destroyed.
            timeout.cancelTimeout();
        } catch (Throwable t) {
            CrashReporter.getInstance().recordException(t);
        }
    }

    public AdType getAdType() {
        return AdType.REWARDED_VIDEO;
    }

    @Override
    public void load(Context context) {
        try {
            eventLogger.logEvent("LC");
            // Called on every load; FacebookAdsHelper itself makes sure initialization starts only
            // once.
            FacebookAdsHelper.initialize(context);
            // Cleared before the new ad exists, so the first impression or completion of this
            // request logs "OI" again.
            impressionLogged.set(false);
            // The previous ad is released, so its listener hears nothing more.
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy();
            }
            rewardedVideoAd = new RewardedVideoAd(context, placementId);
            // The anonymous listener reads this provider's listener and timeout fields at the
            // moment each callback fires, not as they were when it was attached.
            rewardedVideoAd.setAdListener(new RewardedVideoAdListener() {

                @Override
                public void onAdClicked(Ad ad) {
                    try {
                        eventLogger.logEvent("OIC");
                        if (listener != null) {
                            AndroidUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onClicked();
                                    } catch (Throwable t) {
                                        CrashReporter.getInstance().recordException(t);
                                    }
                                }
                            });
                        }
                    } catch (Throwable t) {
                        CrashReporter.getInstance().recordException(t);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        eventLogger.logEvent("OL");
                        // A true result means the timeout already told the listener TIMEOUT, so a
                        // late fill is logged but not forwarded.
                        if (timeout.cancelTimeout()) return;
                        if (listener != null) {
                            AndroidUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onLoaded(name());
                                    } catch (Throwable t) {
                                        CrashReporter.getInstance().recordException(t);
                                    }
                                }
                            });
                        }
                    } catch (Throwable t) {
                        Logger.logError("error:", t);
                        CrashReporter.getInstance().recordException(t);
                    }
                }

                @Override
                public void onError(Ad ad, final com.facebook.ads.AdError adError) {
                    try {
                        // For example, a code of 2000 logs "OF" with "re" "SERVER_ERROR" and
                        // forwards SERVER_ERROR, unless the timeout has already fired.
                        final com.melravo.sdk.mediation.AdError error = FacebookAdsHelper.toAdError(adError.getErrorCode());
                        eventLogger.logEvent("OF", "re", error.name());
                        if (timeout.cancelTimeout()) return;
                        if (listener != null) {
                            AndroidUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onFailedToLoad(error);
                                    } catch (Throwable t) {
                                        CrashReporter.getInstance().recordException(t);
                                    }
                                }
                            });
                        }
                    } catch (Throwable t) {
                        CrashReporter.getInstance().recordException(t);
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    try {
                        // Only the "OI" event is limited to once; listener.onImpression is posted
                        // on every call.
                        if (!impressionLogged.getAndSet(true)) {
                            eventLogger.logEvent("OI");
                        }
                        if (listener != null) {
                            AndroidUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onImpression();
                                    } catch (Throwable t) {
                                        CrashReporter.getInstance().recordException(t);
                                    }
                                }
                            });
                        }
                    } catch (Throwable t) {
                        CrashReporter.getInstance().recordException(t);
                    }
                }

                @Override
                public void onRewardedVideoClosed() {
                    try {
                        eventLogger.logEvent("OC");
                        if (listener != null) {
                            AndroidUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The listener hears onClosed and then
                                        // onNoLongerAvailable, in that order and within one
                                        // main-thread task.
                                        listener.onClosed();
                                        listener.onNoLongerAvailable();
                                    } catch (Throwable t) {
                                        CrashReporter.getInstance().recordException(t);
                                    }
                                }
                            });
                        }
                    } catch (Throwable t) {
                        CrashReporter.getInstance().recordException(t);
                    }
                }

                @Override
                public void onRewardedVideoCompleted() {
                    try {
                        // A completion that arrives with no impression callback before it still
                        // logs "OI" once, ahead of "ORC".
                        if (!impressionLogged.getAndSet(true)) {
                            eventLogger.logEvent("OI");
                        }
                        eventLogger.logEvent("ORC");
                        if (listener != null) {
                            AndroidUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onRewardedVideoCompleted(null);
                                    } catch (Throwable t) {
                                        CrashReporter.getInstance().recordException(t);
                                    }
                                }
                            });
                        }
                    } catch (Throwable t) {
                        Logger.logError("error: ", t);
                        CrashReporter.getInstance().recordException(t);
                    }
                }
            });
            // startTimeout also clears the timed-out flag left by an earlier load. Doing it before
            // loadAd means a result from this request is never dropped because of an old timeout,
            // and the timeout keeps the listener set at this moment.
            timeout.startTimeout(listener);
            rewardedVideoAd.loadAd();
        } catch (Throwable t) {
            // A failure while starting the load is reported as a load failure: the event records
            // INTERNAL_ERROR, while the listener gets UNKNOWN on the main thread.
            Logger.logError("error:", t);
            CrashReporter.getInstance().recordException(t);
            try {
                eventLogger.logEvent("OF", "re", com.melravo.sdk.mediation.AdError.INTERNAL_ERROR.name());
                // Cancelling keeps a timeout that was armed before the failure from sending a
                // second failure.
                timeout.cancelTimeout();
                if (listener != null) {
                    AndroidUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onFailedToLoad(com.melravo.sdk.mediation.AdError.UNKNOWN);
                            } catch (Throwable t) {
                                CrashReporter.getInstance().recordException(t);
                            }
                        }
                    });
                }
            } catch (Throwable t2) {
                Logger.logError("error:", t);
                CrashReporter.getInstance().recordException(t2);
            }
        }
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean showAd(Context context) {
        try {
            eventLogger.logEvent("SC");
            // An ad that is not loaded makes showAd return false without calling show; "SC" has
            // already been logged either way.
            if (rewardedVideoAd.isAdLoaded()) {
                boolean shown =  rewardedVideoAd.show();
                // No callback in the listener above sends onOpened, so it is sent from here, and
                // only when show returns true.
                if (shown && listener != null) {
                    AndroidUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onOpened();
                            } catch (Throwable t) {
                                CrashReporter.getInstance().recordException(t);
                            }
                        }
                    });
                }
                return shown;
            }
        } catch (Throwable t) {
            CrashReporter.getInstance().recordException(t);
        }
        return false;
    }
}
