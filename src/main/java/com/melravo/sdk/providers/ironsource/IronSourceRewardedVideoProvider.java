/*
 * Bridges one IronSource rewarded video instance id to the mediation adapter contract through the
 * shared IronSourceManager. load initializes the manager, starts a request, and receives its
 * outcome through onLoaded or onFailedToLoad from the manager's waiter. showAd makes this object
 * the manager's display listener, so opening, impression, click, close, show-failure and reward
 * callbacks arrive here. Each one logs an event, then reposts the call to the outer listener on
 * the main thread inside its own try, and any throwable is only recorded.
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

public class IronSourceRewardedVideoProvider implements AdNetworkAdapter, AdListener {

    private final AdType adType = AdType.REWARDED_VIDEO;
    private final AppMediationSettings settings;
    private AdEventLogger tracker;
    private final String appKey;
    private final String instanceId;

    /**
     * Stays null until setListener runs; callbacks that arrive before then are logged but not
     * forwarded.
     */
    private AdListener listener;

    public IronSourceRewardedVideoProvider(Activity context, String key, String adUnitId, AppMediationSettings settings) {
        this.appKey = key;
        // The third colon-separated part of the ad unit id is the instance id, so "p:q:r" gives
        // "r"; an id with fewer parts throws right here.
        this.instanceId = parseInstanceId(adUnitId);
        this.settings = settings;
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
            // The manager keeps the activity and timeout from its first init call only, whichever
            // provider made it. A non-Activity context fails the cast and lands in the catch
            // below.
            IronSourceManager.getInstance().init((Activity) context, appKey, settings.getLoadAdTimeoutSeconds());
            // This provider is the load listener, so the result comes back through its own
            // onLoaded or onFailedToLoad and is logged before being forwarded.
            IronSourceManager.getInstance().load(new AdKey(AdType.REWARDED_VIDEO, instanceId), this);
        } catch (Throwable e) {
            // Setup failures are reported to the outer listener as INTERNAL_ERROR, posted to the
            // main thread like the other events.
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
                // The runnable reads the listener field when it runs, so the listener set at that
                // moment receives the click.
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
                            // onNoLongerAvailable comes from this provider, right after onClosed
                            // in the same try, so an exception from onClosed skips it.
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
            // A null reason throws at name() and is caught below, so nothing reaches the listener.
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
            // The reason arrives already translated from the SDK error by the manager.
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
                            // The loaderName received is dropped, and this class's name is always
                            // sent instead.
                            listener.onLoaded("IronSourceRewardedVideoProvider");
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
     * Ignored because onClosed raises this event for the outer listener itself.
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

    @Override
    public void onRewardedVideoCompleted(final Reward reward) {
        try {
            // The reward name and amount go into the log; a null reward throws here and is only
            // recorded.
            tracker.logEvent("ORC", "rn", reward.getName(), "ra", reward.getAmount());
            if (listener != null) {
                AndroidUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The outer listener receives a new Reward built from the name and
                            // amount, not the object that was passed in.
                            listener.onRewardedVideoCompleted(new Reward(reward.getName(), reward.getAmount()));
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
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean showAd(Context activity) {
        try {
            tracker.logEvent("SC");
            final AdKey adKey = new AdKey(AdType.REWARDED_VIDEO, instanceId);
            // The SDK is asked at call time, so the load state recorded earlier plays no part
            // here.
            if (!IronSourceManager.getInstance().isReady(adKey)) {
                return false;
            }
            // This replaces any earlier display listener in the manager. True means only that the
            // show was requested; a display failure comes later through onFailedToShow.
            IronSourceManager.getInstance().show(adKey, this);
            return true;
        } catch (Throwable e) {
            // Any exception is recorded, and showAd then returns false.
            CrashReporter.getInstance().recordException(e);
        }
        return false;
    }
}
