package com.melravo.sdk.mediation;

import android.content.Context;

import com.melravo.sdk.PrivacyPrefs;

/**
 * Lazy singleton without locking. getBaseUrl reads PrivacyPrefs on every call and caches nothing.
 */
class AdIdProvider {

    private static AdIdProvider instance;

    private String fetchBaseUrl(Context context) {
        return PrivacyPrefs.getInstance(context).getBaseUrl();
    }

    String getBaseUrl(Context context) {
        return fetchBaseUrl(context);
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
