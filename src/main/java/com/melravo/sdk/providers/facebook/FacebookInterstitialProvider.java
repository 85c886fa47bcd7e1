/*
 * Adapts an Audience Network interstitial to the mediation AdNetworkAdapter contract, with this
 * object also acting as the network ad's listener. load builds a fresh InterstitialAd, arms a
 * LoadTimeout and starts the request; onAdLoaded and onError cancel that timeout and forward their
 * outcome only if it had not already fired. Each network callback logs a short event code through
 * AdEventLogger, then posts the matching mediation listener call to the main thread. Throwables at
 * each step go to CrashReporter rather than out to the caller or the network SDK.
 */
package com.melravo.sdk.providers.facebook;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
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
import com.melravo.sdk.providers.common.AdEventLogger;
import com.melravo.sdk.providers.common.LoadTimeout;

public class FacebookInterstitialProvider implements AdNetworkAdapter, InterstitialAdListener, Proguard.KeepMethods {

    /**
     * The same id is handed to AdEventLogger as the ad unit id and is used to create each
     * InterstitialAd.
     */
    private String placementId;
    /**
     * Replaced on each load and null before the first one, so showAd before any load fails inside
     * its try and returns false.
     */
    private InterstitialAd interstitialAd;
    /**
     * Read again when each posted runnable runs, so a listener set mid-load receives the later
     * callbacks; the timeout, though, keeps the listener it was given at load time.
     */
    private AdListener listener;

    private AdEventLogger eventLogger;
    private LoadTimeout timeout;

    public FacebookInterstitialProvider(Context context, String adInstanceId, String placementId, AppMediationSettings appMediationSettings) {
        this.placementId = placementId;
        this.eventLogger = new AdEventLogger(AdNetworkType.FAN, AdType.INTERSTITIAL, adInstanceId, placementId);
        this.timeout = new LoadTimeout(appMediationSettings.getLoadAdTimeoutSeconds());
    }

    /**
     * This string is what onLoaded passes to the mediation listener to identify the provider.
     */
    public String name() {
        return "FacebookInterstitialProvider";
    }

    @Override
    public void destroy() {
        try {
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
            // Cancelling here keeps a pending TIMEOUT from reaching the listener after the ad has
            // been destroyed.
            timeout.cancelTimeout();
        } catch (Throwable t) {
            CrashReporter.getInstance().recordException(t);
        }
    }

    public AdType getAdType() {
        return AdType.INTERSTITIAL;
    }

    @Override
    public void load(Context context) {
        try {
            eventLogger.logEvent("LC");
            // Called on every load; FacebookAdsHelper itself makes sure initialization starts only
            // once.
            FacebookAdsHelper.initialize(context);
            // The previous ad is released, so its listener hears nothing more.
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
            interstitialAd = new InterstitialAd(context, placementId);
            interstitialAd.setAdListener(this);
            // startTimeout also clears the timed-out flag left by an earlier load. Doing it before
            // loadAd means a result from this request is never dropped because of an old timeout,
            // and the timeout keeps the listener set at this moment.
            timeout.startTimeout(listener);
            interstitialAd.loadAd();
        } catch (Throwable t) {
            // A failure while starting the load is reported as a load failure: the event records
            // INTERNAL_ERROR, while the listener gets UNKNOWN on the main thread.
            Logger.logError("error:", t);
            CrashReporter.getInstance().recordException(t);
            try {
                eventLogger.logEvent("OF", "re", AdError.INTERNAL_ERROR.name());
                // Cancelling keeps a timeout that was armed before the failure from sending a
                // second failure.
                timeout.cancelTimeout();
                if (listener != null) {
                    AndroidUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onFailedToLoad(AdError.UNKNOWN);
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
    public void onAdClicked(final Ad ad) {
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
            // A true result means the timeout already told the listener TIMEOUT, so a late fill is
            // logged but not forwarded.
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
            // For example, a code equal to NO_FILL_ERROR_CODE logs "OF" with "re" "NO_FILL", and
            // if the timeout has not fired, the listener gets AdError.NO_FILL.
            final AdError error = FacebookAdsHelper.toAdError(adError.getErrorCode());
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
    public void onInterstitialDismissed(Ad ad) {
        try {
            eventLogger.logEvent("OC");
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The listener hears onClosed and then onNoLongerAvailable, in that
                            // order and within one main-thread task.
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
    public void onInterstitialDisplayed(Ad ad) {
        try {
            eventLogger.logEvent("OO");
            if (listener != null) {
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
        } catch (Throwable t) {
            CrashReporter.getInstance().recordException(t);
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        try {
            // Every impression callback is logged and forwarded here; nothing limits it to once
            // per load.
            eventLogger.logEvent("OI");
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
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean showAd(Context context) {
        try {
            // "SC" is logged whether or not the ad shows; onOpened reaches the listener only
            // through onInterstitialDisplayed.
            eventLogger.logEvent("SC");
            // Returns the network's own answer, or false from the catch if no ad exists yet.
            return interstitialAd.show();
        } catch (Throwable t) {
            Logger.logError("error:", t);
            CrashReporter.getInstance().recordException(t);
        }
        return false;
    }
}
