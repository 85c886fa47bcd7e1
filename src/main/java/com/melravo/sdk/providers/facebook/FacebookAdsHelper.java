/*
 * Shared helpers for the Audience Network providers. One turns the network's numeric error codes
 * into mediation AdError values, and the other starts the network SDK's initialization at most
 * once per process, however many providers call it.
 */
package com.melravo.sdk.providers.facebook;

import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.mediation.AdError;

import java.util.concurrent.atomic.AtomicBoolean;

/*package*/ class FacebookAdsHelper {

    /**
     * Static, so the flag is shared by every provider in the process, and nothing here ever clears
     * it.
     */
    private static AtomicBoolean initStarted = new AtomicBoolean(false);

    // Maps Audience Network error codes to mediation errors
    public static AdError toAdError(int errorCode) {
        // Any code not listed below falls through to UNKNOWN.
        switch (errorCode) {
            case com.facebook.ads.AdError.INTERNAL_ERROR_CODE:
                return AdError.INTERNAL_ERROR;
            case 1000:
                return AdError.NETWORK_ERROR;
            case com.facebook.ads.AdError.NO_FILL_ERROR_CODE:
                return AdError.NO_FILL;
            case 1002:
                return AdError.LOAD_TOO_FREQUENTLY;
            case 2000:
                return AdError.SERVER_ERROR;
            default:
                return AdError.UNKNOWN;
        }
    }

    static void initialize(Context context) {
        // getAndSet lets only the first caller start initialization; every later call returns at
        // once, even while that first initialization is still running.
        if (initStarted.getAndSet(true) == false) {
            AudienceNetworkAds.buildInitSettings(context)
                    .withInitListener(new AudienceNetworkAds.InitListener() {
                        @Override
                        public void onInitialized(AudienceNetworkAds.InitResult initResult) {
                            if (initResult.isSuccess()) {
                                Logger.logError(initResult.getMessage());
                            } else {
                                initResult.getMessage();
                            }
                        }
                    })
                    .initialize();
        }
    }
}
