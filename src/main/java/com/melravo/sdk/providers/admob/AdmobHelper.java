package com.melravo.sdk.providers.admob;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.melravo.sdk.PrivacyPrefs;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.Pam;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static helpers shared by both admob adapters.
 */
class AdmobHelper {

    /**
     * Process-wide flag. getAndSet lets only one caller run initialize, even when two loads race.
     */
    static AtomicBoolean initialized = new AtomicBoolean(false);

    static AdError toAdError(int errorCode) {
        switch (errorCode) {
            //Something happened internally; for instance, an invalid response was received from the ad server.
            case AdRequest.ERROR_CODE_INTERNAL_ERROR: {
                return AdError.INTERNAL_ERROR;
            }
            // The ad request was invalid; for instance, the ad unit ID was incorrect.
            case AdRequest.ERROR_CODE_INVALID_REQUEST: {
                return AdError.INVALID_REQUEST;
            }
            //The ad request was successful, but no ad was returned due to lack of ad inventory.
            case AdRequest.ERROR_CODE_NO_FILL: {
                return AdError.NO_FILL;
            }
            //The ad request was unsuccessful due to network connectivity.
            case AdRequest.ERROR_CODE_NETWORK_ERROR: {
                return AdError.NETWORK_ERROR;
            }
        }
        // Any code not listed above maps to UNKNOWN.
        return AdError.UNKNOWN;
    }

    static void initializeMobileAds(Context context) {
        if (!initialized.getAndSet(true)) {
            MobileAds.initialize(context);
        }
    }


    static AdRequest buildAdRequest(Context context){
        AdRequest.Builder builder = new AdRequest.Builder();

        // The ADMOB consent governs every request built here, including GAM ones. Extras are added
        // only when that consent is RESTRICTED.
        if (PrivacyPrefs.getInstance(context).getNetworkConsent(AdNetworkType.ADMOB) == Pam.PrivacyConsent.RESTRICTED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            extras.putInt("rdp", 1);
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        if (PrivacyPrefs.getInstance(context).isAgeRestricted()) {
            // Age restriction is checked separately from consent, so both can apply to one
            // request.
            builder.setTagForUnderAgeOfConsent(1);
        }

        return builder.build();
    }
}
