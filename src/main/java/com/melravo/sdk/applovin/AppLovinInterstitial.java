/*
 * Connects AppLovin's interstitial ads to the mediation layer's AdNetworkAdapter contract. The
 * caller sets a listener, calls load and later calls showAd. AppLovin reports load results and
 * display, click and hide events back to this object, which logs each one as an event code and
 * forwards it to the listener on the main thread. A LoadTimeout started by load is cancelled by
 * each load result, and when cancelTimeout returns true the listener is not told of that result.
 * Every AppLovin callback that does work catches Throwable and records it with CrashReporter, so
 * errors from the listener or the SDK do not propagate.
 */
package com.melravo.sdk.applovin;

import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.melravo.sdk.common.AndroidUtils;
import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkAdapter;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.providers.common.AdEventLogger;
import com.melravo.sdk.providers.common.LoadTimeout;

public class AppLovinInterstitial implements AdNetworkAdapter, AppLovinAdLoadListener,
        AppLovinAdDisplayListener, AppLovinAdClickListener, AppLovinAdVideoPlaybackListener {

    private final AppMediationSettings settings;
    private AdListener listener;
    /**
     * Set when a load succeeds, even after the timeout. It is cleared on load failure and passed
     * to showAndRender.
     */
    private AppLovinAd loadedAd;
    private String sdkKey;
    private AppLovinSdk sdk;
    /**
     * Empty when the ad unit id has no zone part, which makes load request a generic interstitial
     * instead.
     */
    private String zoneId;
    private AdEventLogger eventLogger;
    private LoadTimeout loadTimeout;

    /**
     * Only parses ids and builds helpers; the AppLovin SDK is not touched until load.
     */
    public AppLovinInterstitial(Context context, String sdkKey, String adUnitId, AppMediationSettings settings) {
        this.sdkKey = sdkKey;
        zoneId = AppLovinUtils.parseZoneId(adUnitId);
        this.settings = settings;
        eventLogger = new AdEventLogger(AdNetworkType.APPLOVIN, AdType.INTERSTITIAL, sdkKey, adUnitId);
        loadTimeout = new LoadTimeout(settings.getLoadAdTimeoutSeconds());
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        try {
            eventLogger.logEvent("OIC");
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClicked();
                        } catch (Throwable throwable) {
                            CrashReporter.getInstance().recordException(throwable);
                        }
                    }
                });
            }
        } catch (Throwable throwable) {
            CrashReporter.getInstance().recordException(throwable);
        }
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        try {
            eventLogger.logEvent("OO");
            eventLogger.logEvent("OI");
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onOpened();
                            listener.onImpression();
                        } catch (Throwable throwable) {
                            CrashReporter.getInstance().recordException(throwable);
                        }
                    }
                });
            }
        } catch (Throwable throwable) {
            CrashReporter.getInstance().recordException(throwable);
        }
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        try {
            eventLogger.logEvent("OC");
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onClosed();
                            listener.onNoLongerAvailable();
                        } catch (Throwable throwable) {
                            CrashReporter.getInstance().recordException(throwable);
                        }
                    }
                });
            }
        } catch (Throwable throwable) {
            CrashReporter.getInstance().recordException(throwable);
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Playback events arrive because this object is registered as the dialog's playback listener,
     * but nothing is done with them.
     */
    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
    }

    @Override
    public void adReceived(final AppLovinAd ad) {
        try {
            eventLogger.logEvent("OL");
            // Stored before the timeout check, so the ad is kept even when the listener is not
            // told of the load.
            loadedAd = ad;
            // When cancelTimeout returns true, the load is logged but the listener is not
            // notified.
            if (loadTimeout.cancelTimeout()) {
                return;
            }
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onLoaded("AppLovinInterstitialProvider");
                        } catch (Throwable throwable) {
                            CrashReporter.getInstance().recordException(throwable);
                        }
                    }
                });
            }
        } catch (Throwable throwable) {
            CrashReporter.getInstance().recordException(throwable);
        }
    }

    @Override
    public void failedToReceiveAd(final int errorCode) {
        try {
            loadedAd = null;
            // Codes map through AppLovinUtils.toAdError. For example, 204 becomes NO_FILL and is
            // logged as OF with re = NO_FILL.
            final AdError adError = AppLovinUtils.toAdError(errorCode);
            eventLogger.logEvent("OF", "re", adError.name());
            if (loadTimeout.cancelTimeout()) {
                return;
            }
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(adError);
                        } catch (Throwable throwable) {
                            CrashReporter.getInstance().recordException(throwable);
                        }
                    }
                });
            }
        } catch (Throwable throwable) {
            CrashReporter.getInstance().recordException(throwable);
        }
    }

    @Override
    public void load(Context context) {
        try {
            eventLogger.logEvent("LC");
            // initSdk creates the shared SDK only on the first call from either adapter. Privacy
            // settings are reapplied on every load, so consent set since that first call still
            // reaches AppLovin.
            sdk = AppLovinUtils.initSdk(context, sdkKey, settings);
            AppLovinUtils.applyPrivacySettings(context);
            // An empty zone id, for example from a three-part ad unit id, requests a generic
            // interstitial; otherwise the zone's next ad is requested.
            if (zoneId.isEmpty()) {
                sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
            } else {
                sdk.getAdService().loadNextAdForZoneId(zoneId, this);
            }
            loadTimeout.startTimeout(listener);
        } catch (Throwable throwable) {
            Logger.logError("error: ", throwable);
            eventLogger.logEvent("OF", "re", AdError.INTERNAL_ERROR.name());
            loadTimeout.cancelTimeout();
            CrashReporter.getInstance().recordException(throwable);
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(AdError.INTERNAL_ERROR);
                        } catch (Throwable throwable) {
                            CrashReporter.getInstance().recordException(throwable);
                        }
                    }
                });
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
            final AppLovinInterstitialAdDialog adDialog = AppLovinInterstitialAd.create(sdk, context);
            adDialog.setAdDisplayListener(this);
            adDialog.setAdClickListener(this);
            adDialog.setAdVideoPlaybackListener(this);
            adDialog.showAndRender(loadedAd);
            return true;
        } catch (Throwable throwable) {
            CrashReporter.getInstance().recordException(throwable);
        }
        return false;
    }
}
