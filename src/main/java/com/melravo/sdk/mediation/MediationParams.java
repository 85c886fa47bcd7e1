/*
 * Builds the parameter map that mediation rules are evaluated against. Device, app, SDK,
 * privacy-pref and connection values are collected anew on each call, then custom and global
 * params are applied on top in that order. A global param therefore overrides a built-in or custom
 * one with the same key.
 */
package com.melravo.sdk.mediation;

import android.content.Context;
import android.os.Build;

import com.melravo.sdk.PrivacyPrefs;
import com.melravo.sdk.common.AndroidUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

class MediationParams {
    private static Map<String, Object> customParams = new HashMap<>();
    private static Map<String, Object> globalParams = new HashMap<>();


    /**
     * set a global param. this will later be added to all rule evaluations.
     *
     * @param key   param name
     * @param value param value
     */
    public static void setGlobalParam(String key, Object value) {
        globalParams.put(key, value);
    }

    public static ParamMap buildParams(Context context) {
        ParamMap params = new ParamMap();
        params.put("appVersion", AndroidUtils.getVersionCode(context));
        params.put("sdkVersion", Pam.getPamSdkVersion());
        params.put("platform", "Android");
        params.put("deviceModel", Build.MODEL);
        params.put("deviceManufacturer", Build.MANUFACTURER);
        params.put("apiLevel", Build.VERSION.SDK_INT);
        String advertisingId = PrivacyPrefs.getInstance(context).getUserId();
        params.put("userAdvertisingId", advertisingId);

        // bucket derived from the hash value of the advertising id
        if (advertisingId != null)
            params.put("userBucket", Math.abs(advertisingId.hashCode()) % 100000);

        params.put("connectionType", NetworkUtils.getConnectionType(context));
        params.put("installTimeMs", PrivacyPrefs.getInstance(context).getInitTime());
        // Whole seconds since the stored init time, truncated by long division.
        params.put("secondsSinceInstall", (System.currentTimeMillis() - PrivacyPrefs.getInstance(context).getInitTime()) / 1000);
        // A new value in [0, 1) for each build, so rules can split traffic at random on each load.
        params.put("random", new Random().nextFloat());
        params.put("country", PrivacyPrefs.getInstance(context).getUserCountryCode());

        params.putAll(customParams);
        params.putAll(globalParams);
        return params;
    }

    public static class ParamMap extends HashMap<String, Object> {
    }
}
