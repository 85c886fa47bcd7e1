/*
 * Wraps a Google Mobile Ads rewarded ad as a mediation adapter. load creates a new RewardedAd,
 * starts the LoadTimeout and passes in an anonymous load callback, whose success and failure paths
 * stay silent toward the listener once cancelTimeout reports the load already timed out. showAd
 * builds a separate show callback only when the ad is loaded, and that callback reports open with
 * impression, close, earned reward and failure to show. The callbacks read the listener field when
 * each event fires, and each listener call is posted to the main thread with its own guard that
 * records exceptions through CrashReporter.
 */
package com.melravo.sdk.providers.admob;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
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
import com.melravo.sdk.mediation.Reward;
import com.melravo.sdk.providers.common.AdEventLogger;
import com.melravo.sdk.providers.common.LoadTimeout;

public class AdmobRewardedVideoProvider implements AdNetworkAdapter, Proguard.KeepMethods {

  private AdNetworkType networkType;
  private AdEventLogger tracker;
  private LoadTimeout loadTimeout;
  /**
   * Replaced on every load and null until the first one, so showAd depends on load having run.
   */
  private RewardedAd rewardedAd;
  private String adUnitId;
  private AdListener listener;

  public AdmobRewardedVideoProvider(final Context context,
                                    final AdNetworkType networkType,
                                    final String adInstanceId,
                                    final String adUnitId,
                                    final AppMediationSettings mediationSettings) {
    this.networkType = networkType;
    this.adUnitId = adUnitId;
    this.tracker = new AdEventLogger(networkType, AdType.REWARDED_VIDEO, adInstanceId, adUnitId);
    this.loadTimeout = new LoadTimeout(mediationSettings.getLoadAdTimeoutSeconds());
  }

  public AdType getAdType() {
    return AdType.REWARDED_VIDEO;
  }

  @Override
  public void load(final Context context) {

    try {
      tracker.logEvent("LC");
      // Only initialization uses the application context; the RewardedAd itself is built with the
      // context passed in.
      AdmobHelper.initializeMobileAds(context.getApplicationContext());
      rewardedAd = new RewardedAd(context, adUnitId);
      final RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
          tracker.logEvent("OL");
          // cancelTimeout() reports whether the load had already timed out
          if (loadTimeout.cancelTimeout())
            return;

          if (listener != null) {
            AndroidUtils.runOnMainThread(new Runnable() {
              @Override
              public void run() {
                try {
                  String provider = null;
                  // ADMOB gives AdmobRewardedVideoProvider, GAM gives
                  // GoogleAdManagerRewardedVideoProvider, and any other network type passes null
                  // to onLoaded.
                  switch (networkType){
                    case ADMOB:
                      provider = "AdmobRewardedVideoProvider";
                      break;
                    case GAM:
                      provider = "GoogleAdManagerRewardedVideoProvider";
                      break;
                  }
                  listener.onLoaded(provider);
                } catch (Throwable e) {
                  CrashReporter.getInstance().recordException(e);
                }
              }
            });
          }

        }

        @Override
        public void onRewardedAdFailedToLoad(int errorCode) {
          // AdmobHelper.toAdError maps the four known request error codes one to one and anything
          // else to UNKNOWN.
          final AdError error = AdmobHelper.toAdError(errorCode);
          tracker.logEvent("OF", "re", error.name());
          error.name();

          if (loadTimeout.cancelTimeout())
            return;

          if (listener != null) {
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
          }
        }
      };

      // Here the timeout starts before the request is built, so an exception from buildAdRequest
      // or loadAd reaches the catch with the timer running, which is why the catch cancels it.
      loadTimeout.startTimeout(listener);
      AdRequest adRequest = AdmobHelper.buildAdRequest(context);
      rewardedAd.loadAd(adRequest, loadCallback);
    } catch (Throwable e) {
      Logger.logError("error: ", e);
      // Setup failures go through the same log event and listener call as a failed load, with
      // INTERNAL_ERROR as the reason.
      tracker.logEvent("OF", "re", AdError.INTERNAL_ERROR.name());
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
  public void setListener(AdListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean showAd(Context context) {
    try {
      tracker.logEvent("SC");
      // An ad that has not finished loading gives false; if load never ran, rewardedAd is null,
      // and the catch below turns the resulting exception into false.
      if (rewardedAd.isLoaded()) {
        // A new callback is built for every show, and all show-time events reach the listener
        // through it, not through the load callback.
        RewardedAdCallback adCallback = new RewardedAdCallback() {
          @Override
          public void onRewardedAdOpened() {
            try {
              tracker.logEvent("OO");
              // Opening also counts as the impression, so the listener gets onOpened and then
              // onImpression.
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
              CrashReporter.getInstance().recordException(e);

            }
          }

          @Override
          public void onRewardedAdClosed() {
            try {
              tracker.logEvent("OC");
              if (listener != null)
                AndroidUtils.runOnMainThread(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      // onNoLongerAvailable after onClosed tells the listener that this ad cannot
                      // be shown again without another load.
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
          public void onUserEarnedReward(@NonNull final RewardItem item) {
            try {
              // Type and amount are logged, and the listener gets a Reward whose amount is
              // converted to text: type "coins" with amount 10 becomes Reward("coins", "10").
              tracker.logEvent("ORC", "rn", item.getType(), "ra", item.getAmount());
              if (listener != null)
                AndroidUtils.runOnMainThread(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      listener.onRewardedVideoCompleted(new Reward(item.getType(), String.valueOf(item.getAmount())));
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
          public void onRewardedAdFailedToShow(int errorCode) {
            try {
              // The show error code is not mapped; every show failure reaches the listener as
              // AdError.SHOW_FAILED.
              tracker.logEvent("OFS");
              if (listener != null)
                AndroidUtils.runOnMainThread(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      listener.onFailedToShow(AdError.SHOW_FAILED);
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
        };
        // The context must be an Activity; any other Context makes this cast throw, and the catch
        // then returns false without telling the listener.
        rewardedAd.show((Activity) context, adCallback);
        return true;
      }
      return false;
    } catch (Throwable e) {
      // An exception anywhere in showing is recorded and becomes a false return rather than
      // reaching the caller.
      CrashReporter.getInstance().recordException(e);
      return false;
    }
  }

  @Override
  public void destroy() {
  }
}
