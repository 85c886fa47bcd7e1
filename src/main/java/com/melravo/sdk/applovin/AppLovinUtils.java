/*
 * Shared helpers for the AppLovin adapters. They create one AppLovinSdk lazily for the process,
 * map AppLovin error codes to AdError, extract the zone from ad unit ids, and copy stored consent
 * into AppLovin's privacy settings.
 */
package com.melravo.sdk.applovin;

import android.content.Context;

import androidx.annotation.UiThread;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.melravo.sdk.PrivacyPrefs;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.AppMediationSettings;
import com.melravo.sdk.mediation.Pam;

import java.util.concurrent.atomic.AtomicBoolean;

class AppLovinUtils {

    /**
     * Shared by both adapters. getAndSet lets only the first initSdk call create the SDK, and
     * later calls get that instance whatever sdkKey or settings they pass.
     */
    static AtomicBoolean initialized = new AtomicBoolean(false);
    static AppLovinSdk sdk;

    @UiThread
    static AppLovinSdk initSdk(Context context, String sdkKey, AppMediationSettings settings) {
        if (!initialized.getAndSet(true)) {
            sdk = AppLovinSdk.getInstance(sdkKey, new AppLovinSdkSettings(), context.getApplicationContext());
            applyPrivacySettings(context);
            if (settings.isInTestMode()) {
                sdk.getSettings().setTestAdsEnabled(true);
            }
        }
        return sdk;
    }

    static AdError toAdError(int internalErrorCode) {
        switch (internalErrorCode) {
            case -22:
                return AdError.DISABLED;
            case -102:
                return AdError.TIMEOUT;
            case -103:
                return AdError.NETWORK_ERROR;
            case 204:
                return AdError.NO_FILL;
            default:
                // Any code not listed above, for example 5, becomes UNKNOWN.
                return AdError.UNKNOWN;
        }
    }

    static String parseZoneId(String adUnitId) {
        // The zone id is the fourth colon-separated part; any other format means no zone.
        String[] parts = adUnitId.split(":");
        // For example, "a:b:c:z" yields "z", while "a:b:c" and "a:b:c:" (split drops trailing
        // empty parts) yield an empty string.
        if (parts.length == 4) {
            return parts[3];
        }
        return "";
    }

    public static void applyPrivacySettings(Context context) {
        Pam.PrivacyConsent consent = PrivacyPrefs.getInstance(context)
                .getNetworkConsent(AdNetworkType.APPLOVIN );
        // UNKNOWN leaves AppLovin's consent setting as it was; every other value sends true only
        // for NON_RESTRICTED and false otherwise.
        if (consent != Pam.PrivacyConsent.UNKNOWN) {
            AppLovinPrivacySettings.setHasUserConsent(consent == Pam.PrivacyConsent.NON_RESTRICTED, context);
        }
        // Age restriction is only ever set to true here, never cleared.
        if (PrivacyPrefs.getInstance(context).isAgeRestricted()) {
            AppLovinPrivacySettings.setIsAgeRestrictedUser(true, context);
        }
    }
}
