package com.melravo.sdk.mediation;

import android.content.Context;

import com.melravo.sdk.PrivacyPrefs;

/**
 * Lazy singleton without locking. getAdId reads PrivacyPrefs on every call and caches nothing.
 */
class AdIdProvider {

    private static AdIdProvider instance;

    private String fetchAdId(Context context) {
        return PrivacyPrefs.getInstance(context).getBaseUrl();
    }

    String getAdId(Context context) {
        return fetchAdId(context);
    }

    public static AdIdProvider getInstance() {
        if (instance == null) {
            instance = new AdIdProvider();
        }
        return instance;
    }

    private AdIdProvider() {
    }
}
