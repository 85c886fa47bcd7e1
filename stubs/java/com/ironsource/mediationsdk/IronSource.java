// Stand-in for the IronSource SDK's demand-only API: instances load as IronSource.answer says (an ad by default),
// a ready instance shows once; results go to the registered listeners on the main thread.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL }

    /** How loads are answered: an ad by default; a test may choose NO_FILL, ERROR or NONE (never answers). */
    public enum Answer { FILL, NO_FILL, ERROR, NONE }

    public static Answer answer = Answer.FILL;
    /** What the app handed in: the app key, the consent (null until set) and the meta data. */
    public static String appKey;
    public static Boolean consent;
    public static final Map<String, String> metaData = new HashMap<>();

    private static ISDemandOnlyRewardedVideoListener rewardedListener;
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static final Set<String> readyRewarded = new HashSet<>();
    private static final Set<String> readyInterstitials = new HashSet<>();

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedListener = listener;
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    /**
     * Only records the key: the activity and ad units are ignored and no SDK start-up runs, so
     * loads here answer whether or not this was called.
     */
    public static void initISDemandOnly(Activity activity, String key, AD_UNIT... adUnits) {
        appKey = key;
    }

    /**
     * Consent and meta data are only recorded in the public fields here; the SDK passes them on to
     * its ad networks.
     */
    public static void setConsent(boolean consentGiven) {
        consent = consentGiven;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void loadISDemandOnlyRewardedVideo(final String instanceId) {
        final Answer a = answer;
        if (a == Answer.NONE) return;
        post(new Runnable() {
            @Override
            public void run() {
                if (a == Answer.FILL) {
                    readyRewarded.add(instanceId);
                    rewardedListener.onRewardedVideoAdLoadSuccess(instanceId);
                } else {
                    rewardedListener.onRewardedVideoAdLoadFailed(instanceId, error(a));
                }
            }
        });
    }

    public static void loadISDemandOnlyInterstitial(final String instanceId) {
        final Answer a = answer;
        if (a == Answer.NONE) return;
        post(new Runnable() {
            @Override
            public void run() {
                if (a == Answer.FILL) {
                    readyInterstitials.add(instanceId);
                    interstitialListener.onInterstitialAdReady(instanceId);
                } else {
                    interstitialListener.onInterstitialAdLoadFailed(instanceId, error(a));
                }
            }
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return readyRewarded.contains(instanceId);
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyInterstitials.contains(instanceId);
    }

    public static void showISDemandOnlyRewardedVideo(final String instanceId) {
        // Readiness is used up at show time, and opened, rewarded and closed then fire together in
        // one posted task with no playback, where the SDK waits for the user to finish the video.
        final boolean ready = readyRewarded.remove(instanceId);
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    rewardedListener.onRewardedVideoAdShowFailed(instanceId, error(Answer.NO_FILL));
                    return;
                }
                rewardedListener.onRewardedVideoAdOpened(instanceId);
                rewardedListener.onRewardedVideoAdRewarded(instanceId);
                rewardedListener.onRewardedVideoAdClosed(instanceId);
            }
        });
    }

    public static void showISDemandOnlyInterstitial(final String instanceId) {
        final boolean ready = readyInterstitials.remove(instanceId);
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    interstitialListener.onInterstitialAdShowFailed(instanceId, error(Answer.NO_FILL));
                    return;
                }
                interstitialListener.onInterstitialAdOpened(instanceId);
                interstitialListener.onInterstitialAdClosed(instanceId);
            }
        });
    }

    private static IronSourceError error(Answer a) {
        return a == Answer.NO_FILL ? new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show")
                : new IronSourceError(IronSourceError.ERROR_CODE_GENERIC, "Load failed");
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
