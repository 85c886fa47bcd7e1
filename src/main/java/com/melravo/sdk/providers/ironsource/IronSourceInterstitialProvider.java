/*
 * Bridges one IronSource interstitial instance id to the mediation adapter contract through the
 * shared IronSourceManager. load initializes the manager and requests an ad. The manager's waiter
 * thread later calls this object's onLoaded or onFailedToLoad, and after showAd the manager sends
 * display callbacks here as well. Each callback logs an event through the tracker and then posts
 * the matching call to the outer listener on the main thread. Any throwable is passed to the crash
 * reporter rather than propagated to the caller.
 */
package com.melravo.sdk.providers.ironsource;

import android.app.Activity;
import android.content.Context;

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
import com.melravo.sdk.providers.ironsource.IronSourceManager.AdKey;

import static com.melravo.sdk.providers.ironsource.IronSourceManager.parseInstanceId;

public class IronSourceInterstitialProvider implements AdNetworkAdapter, AdListener {

    private final AdType adType = AdType.INTERSTITIAL;
    private final AppMediationSettings settings;
    private AdEventLogger tracker;
    private String appKey;
    private final String instanceId;

    /**
     * Null until setListener runs; every callback checks it before posting, so events that arrive
     * earlier are only logged.
     */
    private AdListener listener;

    public IronSourceInterstitialProvider(Activity context, String key, String adUnitId, AppMediationSettings settings) {
        this.appKey = key;
        // The ad unit id is split on ':' and its third part becomes the instance id, so "a:b:c"
        // gives "c"; an id with fewer than three parts throws from this constructor.
        this.instanceId = parseInstanceId(adUnitId);
        this.settings = settings;
        // Every event logged later carries the network, ad type, app key and the full ad unit id
        // given here.
        this.tracker = new AdEventLogger(AdNetworkType.IRONSOURCE, adType, key, adUnitId);
    }

    public AdType getAdType() {
        return adType;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void load(Context context) {
        try {
            tracker.logEvent("LC");
            // The manager acts only on the first init call from either provider, so the activity
            // and timeout of whichever provider loads first are kept. A context that is not an
            // Activity makes the cast throw and ends in the catch below.
            IronSourceManager.getInstance().init((Activity) context, appKey, settings.getLoadAdTimeoutSeconds());
            // Passing this as the listener makes the load result come back through onLoaded or
            // onFailedToLoad below, which log it before the outer listener hears of it.
            IronSourceManager.getInstance().load(new AdKey(AdType.INTERSTITIAL, instanceId), this);
        } catch (Throwable e) {
            // Any setup failure, including the cast, is reported to the outer listener as
            // INTERNAL_ERROR on the main thread, the same way SDK-driven failures arrive.
            Logger.logError("error: ", e);
            tracker.logEvent("OF", "re", AdError.INTERNAL_ERROR.name());
            CrashReporter.getInstance().recordException(e);
            if (listener != null) {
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
    }

    @Override
    public void onClicked() {
        try {
            tracker.logEvent("OIC");
            if (listener != null) {
                // The listener field is read again when the runnable runs, so whichever listener
                // is set at that moment receives the call; anything it throws is only recorded.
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
            }
        } catch (Throwable e) {
            // This outer catch covers the logging and the posting, so a failure there is recorded
            // and the listener is not called.
            CrashReporter.getInstance().recordException(e);
        }
    }

    @Override
    public void onClosed() {
        try {
            tracker.logEvent("OC");
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // This provider raises onNoLongerAvailable itself, right after
                            // onClosed and inside the same try, so a throw from onClosed skips it.
                            listener.onClosed();
                            listener.onNoLongerAvailable();
                        } catch (Throwable e) {
                            CrashReporter.getInstance().recordException(e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().recordException(e);
        }
    }

    @Override
    public void onFailedToLoad(AdError reason) {
        try {
            // A null reason throws at name() and is only recorded by the outer catch, so the
            // listener is not told.
            tracker.logEvent("OF", "re", reason.name());
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToLoad(reason);
                        } catch (Throwable e) {
                            CrashReporter.getInstance().recordException(e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().recordException(e);
        }
    }

    @Override
    public void onFailedToShow(AdError reason) {
        try {
            // Reached when the manager reports a show failure, with the reason already translated
            // from the SDK error code.
            tracker.logEvent("OFS", "re", reason.name());
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onFailedToShow(reason);
                        } catch (Throwable e) {
                            CrashReporter.getInstance().recordException(e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().recordException(e);
        }
    }

    @Override
    public void onImpression() {
        try {
            tracker.logEvent("OI");
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onImpression();
                        } catch (Throwable e) {
                            CrashReporter.getInstance().recordException(e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().recordException(e);
        }
    }

    @Override
    public void onLoaded(String loaderName) {
        try {
            tracker.logEvent("OL");
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The loaderName argument is ignored; the outer listener always
                            // receives this class's name.
                            listener.onLoaded("IronSourceInterstitialProvider");
                        } catch (Throwable e) {
                            CrashReporter.getInstance().recordException(e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().recordException(e);
        }
    }

    /**
     * Upstream calls are ignored because onClosed raises this event for the outer listener.
     */
    @Override
    public void onNoLongerAvailable() {}

    @Override
    public void onOpened() {
        try {
            tracker.logEvent("OO");
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onOpened();
                        } catch (Throwable e) {
                            CrashReporter.getInstance().recordException(e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            CrashReporter.getInstance().recordException(e);
        }
    }

    /**
     * Interstitials carry no reward, so this callback does nothing.
     */
    @Override
    public void onRewardedVideoCompleted(Reward reward) {}

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean showAd(Context activity) {
        try {
            tracker.logEvent("SC");
            final AdKey adKey = new AdKey(AdType.INTERSTITIAL, instanceId);
            // Readiness is asked of the SDK at call time, not taken from the load state recorded
            // earlier.
            if (!IronSourceManager.getInstance().isReady(adKey)) {
                Logger.logWarning("Not available");
                return false;
            }
            // show makes this provider the manager's only display listener and replaces any
            // earlier one. A true result means only that the request was handed off; a failure to
            // display arrives later through onFailedToShow.
            IronSourceManager.getInstance().show(adKey, this);
            return true;
        } catch (Throwable e) {
            // Any exception from the manager is recorded and showAd returns false.
            CrashReporter.getInstance().recordException(e);
        }
        return false;
    }
}
