/*
 * Static entry point of the SDK. init wires up the privacy, events, crash-reporting and
 * instructions subsystems once and records the app-installed event. The load, show and isLoaded
 * calls forward to AdsManager, and an empty or blank placement name is replaced by the default
 * interstitial or rewarded name. Privacy setters write to PrivacyPrefs and save right away.
 * startPreloading fetches mediation instructions on a background task and retries with a shared
 * backoff until they load. All state is held in static fields that every caller shares, and a
 * non-null appId marks the SDK as initialized.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.melravo.sdk.BuildInfo;
import com.melravo.sdk.PrivacyPrefs;
import com.melravo.sdk.common.AndroidUtils;
import com.melravo.sdk.common.Backoff;
import com.melravo.sdk.common.CrashReporter;
import com.melravo.sdk.common.DevMode;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.Proguard;
import com.melravo.sdk.common.UserIdProvider;
import com.melravo.sdk.infra_video_ads.VideoAdsSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

public class Pam implements Proguard.Keep {

    private static final String DEFAULT_INTERSTITIAL_PLACEMENT_NAME = "Default Interstitial";
    private static final String DEFAULT_REWARDED_VIDEO_PLACEMENT_NAME = "Default Rewarded";

    /**
     * Plain HashMap keyed by provider name. Setting devices again for the same provider replaces
     * the earlier array.
     */
    private static Map<String, String[]> providerTestDevices = new HashMap<>();
    private static String appId;
    /**
     * Shared by all startPreloading retries: reset on a successful fetch and increased after each
     * failed one.
     */
    private static Backoff backoff = new Backoff(15, 600);
    /**
     * Single thread that runs the delayed startPreloading retries.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Starts as an empty string and is sent as "eu" on every event enqueued by EventsSender.
     */
    private static String externalUserId = "";
    private static String serverCallbackData;
    private static boolean isDebugReloadMediationInstructions;

    private static VideoAdsSession videoAdsSession;

    public static void addAdsManagerListener(@NonNull AdsListener adsListener) {
        AdsManager.addListener(adsListener);
    }

    public static void enableInfraVideoAdsSupport(@NonNull String baseUrl) {
        // Each call replaces the earlier session, both here and in AdsManager.
        videoAdsSession = new VideoAdsSession(baseUrl);
        AdsManager.setVideoAdsSession(videoAdsSession);
    }

    public static String getAppId() {
        return appId;
    }

    @WorkerThread
    @SneakyThrows
    public static String getInfraVideoAdsPlacementsJson(@NonNull String[] appIds) {
        // videoAdsSession stays null until enableInfraVideoAdsSupport is called, so that call must
        // come first. The same holds for setInfraVideoAdsJwtToken.
        return videoAdsSession.getPlacements(appIds);
    }

    /**
     * Parses BuildInfo.getVersionCode() as an int. Returns 0 when it is not numeric.
     */
    public static int getPamSdkVersion() {
        int adsVersion = 0;
        try {
            adsVersion = Integer.parseInt(BuildInfo.getVersionCode());
        } catch (Exception e) {
        }

        return adsVersion;
    }

    public static String[] getProviderTestDevices(String provider) {
        return providerTestDevices.get(provider);
    }

    public static String getServerCallbackData() {
        return serverCallbackData;
    }

    /**
     * Package-private, read by EventsSender.enqueue when it stamps "eu".
     */
    static String getUserId() {
        return externalUserId;
    }

    /**
     * Only the first call that finds appId null does any work. Later calls, even with a different
     * appId, are ignored. Passing a null appId leaves Pam.appId null, so the next call runs the
     * setup again.
     */
    public static void init(Context context, final String appId) {
        if (Pam.appId == null) {
            Pam.appId = appId;
            final Context actualContext = context.getApplicationContext();
            setStrictModeInDebug();
            UserIdProvider.fetchAdvertisingId(actualContext);
            PrivacyPrefs.init(actualContext);
            // Runs before the enqueue below, so the events timers have a context to write files
            // and check the network.
            EventsSender.init(actualContext);
            CrashReporter crashReporter = CrashReporter.getInstance();
            crashReporter.setCustomKey("SDK_version", String.valueOf(getPamSdkVersion()));
            crashReporter.setCustomKey("MI_version", "9");
            MediationInstructionsManager.getInstance().init(actualContext);
            // The first event carries the Android id, the SDK version, the package name and the
            // app version name under the keys di, pv, hi and hv.
            EventsSender.getInstance().enqueue(new EventsSender.Event("AI", "di",
                    AndroidUtils.getAndroidId(actualContext),
                    "pv", getPamSdkVersion(),
                    "hi", AndroidUtils.getPackageName(actualContext),
                    "hv", AndroidUtils.getVersionName(actualContext)));
        }
    }

    public static boolean isDebugReloadMediationInstructions() {
        return isDebugReloadMediationInstructions;
    }

    /**
     * Check if an ad of the given type is ready to be shown for the default placement.
     *
     * @param type the ad type
     * @return true if ad loaded, false otherwise.
     */
    public static boolean isLoaded(@NonNull AdType type) {
        // REWARDED_VIDEO maps to the default rewarded placement, and any other type maps to the
        // default interstitial placement.
        return isLoaded(type, type == AdType.REWARDED_VIDEO ? DEFAULT_REWARDED_VIDEO_PLACEMENT_NAME : DEFAULT_INTERSTITIAL_PLACEMENT_NAME);
    }

    /**
     * Loads interstitial ad for the default placement
     *
     * @param activity the activity associated with this loading
     */
    public static void loadInterstitial(@NonNull Activity activity) {
        loadInterstitial(activity, DEFAULT_INTERSTITIAL_PLACEMENT_NAME);
    }

    /**
     * Loads rewarded video ad for the default placement
     *
     * @param activity the activity associated with this loading
     */
    public static void loadRewardedVideo(@NonNull Activity activity) {
        loadRewardedVideo(activity, DEFAULT_REWARDED_VIDEO_PLACEMENT_NAME);
    }

    /**
     * Sets a custom global parameter; the key is prefixed with an underscore if needed.
     *
     * @param key   Parameter key
     * @param value parameter value.
     */
    public static void setCustomProperty(String key, String value) {
        // For example, "level" is stored as "_level", and "_level" is stored unchanged. A null key
        // throws NullPointerException from startsWith.
        MediationParams.setGlobalParam(key.startsWith("_") ? key : "_" + key, value);
    }

    public static void setDebugLogEnabled(boolean enabled) {
        Logger.setEnabled(enabled);
    }

    /**
     * Set to true to enable debug reloading of mediation instructions.
     */
    public static void setDebugReloadMediationInstructions(boolean isDebugReloadMediationInstructions) {
        Pam.isDebugReloadMediationInstructions = isDebugReloadMediationInstructions;
    }

    public static void setInfraVideoAdsJwtToken(String token) {
        videoAdsSession.setJwtToken(token);
    }

    public static void setLogTag(String tag) {
        Logger.setTag(tag);
    }

    public static void setPrivacyConsent(Context context, PrivacyConsent consent) {
        PrivacyPrefs.getInstance(context).setPrivacyConsent(consent);
        // The setting is saved right after it changes, so each call is persisted on its own.
        PrivacyPrefs.getInstance(context).save();
    }

    public static void setProviderTestDevices(String provider, String[] devices) {
        providerTestDevices.put(provider, devices);
    }

    public static void setServerCallbackData(String custom) {
        serverCallbackData = custom;
    }

    /**
     * Enables Strict mode in debug builds only.
     */
    private static void setStrictModeInDebug() {
        if (DevMode.isEnabled()) {
            Log.w("pam", "**** Running in PAM development mode *****");
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build());
        } else {
            Log.w("pam", "**** PAM " + BuildInfo.getVersionName() + " Built: " + BuildInfo.getSdkBuildDate() + " Initialized *****");
        }
    }

    public static void setUserId(String externalUserId) {
        Pam.externalUserId = externalUserId;
    }

    /**
     * Mark the user as under the age of consent.
     *
     * @param context         The application's context
     * @param isAgeRestricted Marked restricted or non restricted
     */
    public static void setUserUnderAgeOfConsent(Context context, boolean isAgeRestricted) {
        PrivacyPrefs.getInstance(context).setAgeRestricted(isAgeRestricted);
        PrivacyPrefs.getInstance(context).save();
    }

    /**
     * Show the interstitial placement if available
     */
    @UiThread
    public static void showInterstitial() {
        showInterstitial(DEFAULT_INTERSTITIAL_PLACEMENT_NAME);
    }

    /**
     * Show the rewarded interstitial placement if available
     */
    @UiThread
    public static void showRewardedVideo() {
        AdsManager.showRewardedVideo(DEFAULT_REWARDED_VIDEO_PLACEMENT_NAME);
    }

    /**
     * Fetches the instructions in doInBackground, where both IO and parse failures are reported
     * and null is returned. onPostExecute then either starts the PreLoader or schedules another
     * attempt. If the activity is null or finished when the fetch ends, nothing further happens
     * and no retry is scheduled.
     */
    public static void startPreloading(final Activity activity) {
        new AsyncTask<Activity, Void, MediationInstructions>() {
            @Override
            protected MediationInstructions doInBackground(Activity... params) {
                MediationInstructions miData = null;
                try {
                    miData = MediationInstructionsManager.getInstance().getInstructions();
                } catch (IOException e) {
                    CrashReporter.getInstance().log("Could not preload ads, " + " reason: " + e.getMessage());
                } catch (InstructionsParseException e) {
                    // The raw instructions JSON is attached as a crash key before the exception is
                    // recorded, so the report shows the text that failed to parse.
                    CrashReporter.getInstance().setCustomKey("mi", e.getRawJson());
                    CrashReporter.getInstance().recordException(new IllegalStateException(
                            "got instructions syntax exception", e));
                }
                return miData;
            }

            @Override
            protected void onPostExecute(MediationInstructions mediationInstructions) {
                if (activity != null && !AndroidUtils.isActivityFinished(activity)) {
                    if (mediationInstructions != null) {
                        backoff.reset();
                        PreLoader.startPreloading(mediationInstructions.getMediationSettings(), activity, mediationInstructions.getPreloadedPlacements().placements);
                    } else {
                        // Increasing the backoff before reading getRemainingTime makes each
                        // failure wait according to the new, larger backoff.
                        backoff.increase();
                        final long waitTime = backoff.getRemainingTime();
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                // The retry runs on the scheduler thread and calls startPreloading
                                // again with the same activity.
                                startPreloading(activity);
                            }
                        }, waitTime, TimeUnit.MILLISECONDS);
                        // The cast truncates, so a wait of 15500 ms reports 15 seconds.
                        String msg = "Failed getting MI, scheduling retry for " + (int) (waitTime / 1000.0) + " seconds";
                    }
                }
            }
        }.execute();
    }

    public static void testIntegration(Activity activity) {
        // The activity is passed as the task's execute argument.
        new IntegrationChecker().execute(activity);
    }

    /**
     * Check if an ad of the given type is ready to be shown.
     *
     * @param type          the ad type
     * @param placementName The id of the ad placement
     * @return true if ad loaded, false otherwise.
     */
    public static boolean isLoaded(@NonNull AdType type, @NonNull String placementName) {
        return AdsManager.isReady(type, placementName);
    }

    /**
     * Loads interstitial ad
     *
     * @param activity      the activity associated with this loading
     * @param placementName the placement name
     */
    public static void loadInterstitial(@NonNull final Activity activity, @NonNull final String placementName) {
        // The load is posted to the main thread, so callers may invoke it from any thread.
        AndroidUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A whitespace-only name such as "  " loads "Default Interstitial". Other names
                // are passed on untrimmed.
                String name = placementName.trim().isEmpty() ? DEFAULT_INTERSTITIAL_PLACEMENT_NAME : placementName;
                AdsManager.loadInterstitial(activity, name, false);
            }
        });
    }

    /**
     * Loads rewarded video ad
     *
     * @param activity      the activity associated with this loading
     * @param placementName the placement name
     */
    public static void loadRewardedVideo(@NonNull final Activity activity, @NonNull final String placementName) {
        AndroidUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String name = placementName.trim().isEmpty() ? DEFAULT_REWARDED_VIDEO_PLACEMENT_NAME : placementName;
                AdsManager.loadRewardedVideo(activity, name, false);
            }
        });
    }

    /**
     * Show the interstitial placement if available
     *
     * @param placementName the placement name
     */
    @UiThread
    public static void showInterstitial(@NonNull String placementName) {
        // Unlike the load methods, this does not post to the main thread and must already be
        // called on it.
        String name = placementName.trim().isEmpty() ? DEFAULT_INTERSTITIAL_PLACEMENT_NAME : placementName;
        AdsManager.showInterstitial(name);
    }

    /**
     * Show the rewarded video placement if available
     *
     * @param placementName the placement name
     */
    @UiThread
    public static void showRewardedVideo(@NonNull String placementName) {
        String name = placementName.trim().isEmpty() ? DEFAULT_REWARDED_VIDEO_PLACEMENT_NAME : placementName;
        AdsManager.showRewardedVideo(name);
    }

    public static void setPrivacyConsent(Context context, PrivacyConsent privacyConsent, AdNetworkType networkType) {
        // Sets consent for a single ad network, unlike the two-argument overload, and saves right
        // away.
        PrivacyPrefs.getInstance(context).setNetworkConsent(networkType, privacyConsent);
        PrivacyPrefs.getInstance(context).save();
    }

    /**
     * Each constant maps to an integer code: 1 for non-restricted, 0 for restricted and -1 for
     * unknown.
     */
    public enum PrivacyConsent implements Proguard.Keep {
        NON_RESTRICTED(1),
        RESTRICTED(0),
        UNKNOWN(-1);

        private int code;

        PrivacyConsent(int code) {
            this.code = code;
        }

        /**
         * Reverses getCode for the three known codes. Any other code, such as 5, gives UNKNOWN.
         */
        public static PrivacyConsent fromCode(int code) {
            PrivacyConsent type;
            switch (code) {
                case -1:
                    type = PrivacyConsent.UNKNOWN;
                    break;
                case 0:
                    type = PrivacyConsent.RESTRICTED;
                    break;
                case 1:
                    type = PrivacyConsent.NON_RESTRICTED;
                    break;
                default:
                    String msg = "Unknwon code:" + code;
                    type = PrivacyConsent.UNKNOWN;
            }

            return type;
        }

        public int getCode() {
            return code;
        }
    }

}
