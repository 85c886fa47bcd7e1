/*
 * Wraps a Google Mobile Ads interstitial as a mediation adapter, turning the ads SDK's listener
 * callbacks into calls on the mediation AdListener. load builds a new InterstitialAd, registers
 * this object as its listener, starts the LoadTimeout and requests the ad. onAdLoaded and
 * onAdFailedToLoad stay silent toward the listener once cancelTimeout reports that the load
 * already timed out. showAd shows the ad only if it is loaded, and the open, leave-application and
 * close callbacks then report impression, click and closure. Each listener call is posted to the
 * main thread inside its own guard, so an exception from listener code is only recorded by
 * CrashReporter.
 */
package com.melravo.sdk.providers.admob;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.melravo.sdk.common.AndroidUtils;
import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdNetworkAdapter;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.providers.common.AdEventLogger;
import com.melravo.sdk.providers.common.LoadTimeout;

/**
 * Extends the ads SDK's AdListener so one instance is both the adapter and the receiver of its own
 * ad's events; the mediation listener shares that simple name, so its field type is fully
 * qualified.
 */
public class AdmobInterstitialProvider extends AdListener implements AdNetworkAdapter, Proguard.KeepMethods {
    private AdNetworkType networkType;
    private AdEventLogger tracker;
    private LoadTimeout loadTimeout;
    private InterstitialAd interstitialAd;
    private String adUnitId;
    /**
     * Stays null until setListener runs; every callback checks it, so events that arrive earlier
     * are only logged by the tracker.
     */
    private com.melravo.sdk.mediation.AdListener listener;

    public AdmobInterstitialProvider(final Context context,
                                     final AdNetworkType networkType,
                                     final String adInstanceId,
                                     final String adUnitId,
                                     final AppMediationSettings mediationSettings) {
        this.networkType = networkType;
        this.adUnitId = adUnitId;
        this.tracker = new AdEventLogger(networkType, AdType.INTERSTITIAL, adInstanceId, adUnitId);
        this.loadTimeout = new LoadTimeout(mediationSettings.getLoadAdTimeoutSeconds());
    }

    public AdType getAdType() {
        return AdType.INTERSTITIAL;
    }

    @Override
    public void load(Context context) {
        try {
            tracker.logEvent("LC");

            // With the application context, the InterstitialAd and the request are tied to the
            // application rather than to the caller's Activity.
            context = context.getApplicationContext();
            // Only the first call in the process runs MobileAds.initialize, because AdmobHelper
            // sets its flag with getAndSet.
            AdmobHelper.initializeMobileAds(context);
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(adUnitId);
            interstitialAd.setAdListener(this);

            AdRequest request = AdmobHelper.buildAdRequest(context);
            // startTimeout is handed the listener as it stands now, so a listener set after load
            // is not the one passed here; the timer starts only once the request is built, just
            // before loadAd.
            loadTimeout.startTimeout(listener);
            interstitialAd.loadAd(request);

        } catch (Throwable e) {
            Logger.logError("error: ", e);
            // An exception during setup is reported like an ad-side failure, with INTERNAL_ERROR,
            // so the caller sees a single failure path.
            tracker.logEvent("OF", "re", AdError.INTERNAL_ERROR.name());
            // If loadAd threw, the timeout is already running, so it is cancelled before the
            // listener hears of the failure.
            loadTimeout.cancelTimeout();
            CrashReporter.getInstance().recordException(e);
            if (listener != null)
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
                        } catch (Throwable e) {
                            CrashReporter.getInstance().recordException(e);
                        }
                    }
                });
        }
    }

    @Override
    public void setListener(final com.melravo.sdk.mediation.AdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean showAd(Context context) {
        tracker.logEvent("SC");
        // Returns false and shows nothing when no ad has finished loading, or none was loaded yet.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }


    @Override
    public void destroy() {
    }

    @Override
    public void onAdClosed() {
        try {

            tracker.logEvent("OC");
            if (listener != null)
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // onClosed is followed by onNoLongerAvailable, telling the listener
                            // that this ad cannot be shown again without another load.
                            listener.onClosed();
                            listener.onNoLongerAvailable();
                        } catch (Throwable e) {
                            CrashReporter.getInstance().recordException(e);
                        }
                    }
                });

        } catch (Throwable e) {
            Logger.logError("error: ", e);
            CrashReporter.getInstance().recordException(e);
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        try {
            // For example, AdRequest.ERROR_CODE_NO_FILL becomes AdError.NO_FILL, while any code
            // outside the four handled ones becomes AdError.UNKNOWN.
            final AdError error = AdmobHelper.toAdError(errorCode);
            // The failure and its reason are logged even when the timeout already fired and the
            // listener is not told.
            tracker.logEvent("OF", "re", error.name());
            error.name();

            // cancelTimeout() reports whether the load had already timed out
            if (loadTimeout.cancelTimeout())
                return;

            if (listener != null)
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(error);
                        } catch (Throwable e) {
                            CrashReporter.getInstance().recordException(e);
                        }
                    }
                });
        } catch (Throwable e) {
            // If mapping or logging throws, the listener is still told the load failed, with
            // INTERNAL_ERROR in place of the mapped error.
            CrashReporter.getInstance().recordException(e);
            if (listener != null)
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
                        } catch (Throwable e) {
                            CrashReporter.getInstance().recordException(e);
                        }
                    }
                });
        }
    }

    @Override
    public void onAdLeftApplication() {
        try {
            // Leaving the application is what gets reported as a click; onAdClicked below does
            // nothing, so a click counts only when the ad takes the user out of the app.
            tracker.logEvent("OIC");
            if (listener != null)
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClicked();
                        } catch (Throwable e) {
                            CrashReporter.getInstance().recordException(e);
                        }
                    }
                });

        } catch (Throwable e) {
            Logger.logError("error: ", e);
            CrashReporter.getInstance().recordException(e);
        }
    }

    @Override
    public void onAdLoaded() {
        try {
            tracker.logEvent("OL");

            if (loadTimeout.cancelTimeout())
                return;

            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String provider = null;
                            // The name depends on the network type given to the constructor: ADMOB
                            // gives AdmobInterstitialProvider, GAM gives
                            // GoogleAdManagerInterstitialProvider, and any other type passes null
                            // to onLoaded.
                            switch (networkType){
                                case ADMOB:
                                    provider = "AdmobInterstitialProvider";
                                    break;
                                case GAM:
                                    provider = "GoogleAdManagerInterstitialProvider";
                                    break;
                            }
                            listener.onLoaded(provider);
                        } catch (Throwable e) {
                            CrashReporter.getInstance().recordException(e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            Logger.logError("error: ", e);
            CrashReporter.getInstance().recordException(e);
        }
    }

    @Override
    public void onAdOpened() {
        try {
            // Opening the ad also counts as its impression, so both events are logged and the
            // listener gets onOpened followed by onImpression.
            tracker.logEvent("OO");
            tracker.logEvent("OI");
            if (listener != null)
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onOpened();
                            listener.onImpression();
                        } catch (Throwable e) {
                            CrashReporter.getInstance().recordException(e);
                        }
                    }
                });

        } catch (Throwable e) {
            Logger.logError("error: ", e);
            CrashReporter.getInstance().recordException(e);
        }
    }

    @Override
    public void onAdClicked() {

    }
}
