/*
 * Connects AppLovin's incentivized interstitial to the mediation layer's AdNetworkAdapter contract
 * for rewarded video. load creates a fresh AppLovinIncentivizedInterstitial, for the zone when one
 * is set, and preloads it with this object as the load listener. showAd plays that same instance,
 * with this object handling display, click and playback events. Each event is logged as a code and
 * forwarded to the listener on the main thread, and any Throwable is recorded with CrashReporter.
 * The impression is reported when the video starts and a reward only when playback ends fully
 * watched; load results are withheld from the listener when cancelTimeout returns true.
 */
package com.melravo.sdk.applovin;

import android.content.Context;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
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
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.AdEventLogger;
import com.melravo.sdk.providers.common.LoadTimeout;

public class AppLovinRewardedVideo implements AdNetworkAdapter, AppLovinAdLoadListener,
        AppLovinAdDisplayListener, AppLovinAdVideoPlaybackListener, AppLovinAdClickListener {

    private final AppMediationSettings settings;
    /**
     * Replaced with a new instance on every load and shown by showAd, so calling showAd before any
     * load throws inside its try and returns false.
     */
    private AppLovinIncentivizedInterstitial rewardedAd;
    private AdListener listener;
    private String sdkKey;
    private AppLovinSdk sdk;
    /**
     * Empty when the ad unit id has no fourth colon-separated part; load then creates the
     * incentivized interstitial without a zone.
     */
    private String zoneId;
    private AdEventLogger eventLogger;
    private LoadTimeout loadTimeout;

    /**
     * Parses ids and builds the logger and load timeout only; the AppLovin SDK is first used in
     * load.
     */
    public AppLovinRewardedVideo(Context context, String sdkKey, String adUnitId, AppMediationSettings settings) {
        this.sdkKey = sdkKey;
        zoneId = AppLovinUtils.parseZoneId(adUnitId);
        this.settings = settings;
        eventLogger = new AdEventLogger(AdNetworkType.APPLOVIN, AdType.REWARDED_VIDEO, sdkKey, adUnitId);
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
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onOpened();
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

    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
        try {
            eventLogger.logEvent("OI");
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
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
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
        if (fullyWatched) {
            try {
                // ORC is logged with empty rn and ra values, matching the empty Reward passed to
                // the listener.
                eventLogger.logEvent("ORC", "rn", "", "ra", "");
                if (listener != null) {
                    AndroidUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onRewardedVideoCompleted(new Reward("", ""));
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
    }

    @Override
    public void adReceived(final AppLovinAd ad) {
        try {
            eventLogger.logEvent("OL");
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
                            listener.onLoaded("AppLovinRewardedVideoProvider");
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
            // For example, -103 maps to NETWORK_ERROR and is logged as OF with re = NETWORK_ERROR;
            // rewardedAd is left in place.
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
            sdk = AppLovinUtils.initSdk(context, sdkKey, settings);
            AppLovinUtils.applyPrivacySettings(context);
            // For example, ad unit id "a:b:c:z" gives zone "z" and a zoned instance, while "a:b:c"
            // gives an empty zone and an instance without one.
            if (zoneId.isEmpty()) {
                rewardedAd = AppLovinIncentivizedInterstitial.create(sdk);
            } else {
                rewardedAd = AppLovinIncentivizedInterstitial.create(zoneId, sdk);
            }
            // Preloading reports back through adReceived or failedToReceiveAd on this object, and
            // the timeout is started only after the request is made.
            rewardedAd.preload(this);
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
            // This object is the playback, display and click listener, and the reward listener is
            // null, so rewards come only from videoPlaybackEnded.
            rewardedAd.show(context, null, this, this, this);
            return true;
        } catch (Throwable throwable) {
            CrashReporter.getInstance().recordException(throwable);
        }
        return false;
    }
}
