/*
 * Keeps the SDK's privacy and user state in one process-wide instance, read from the "piqPrefs"
 * shared preferences when it is first created and written back only by save(). Setters change the
 * in-memory fields only, so a change is lost unless save() follows. Consent is stored as one
 * global code plus optional codes per ad network, and getNetworkConsent prefers a network's own
 * code over the global one.
 */
package com.melravo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.melravo.sdk.common.DebugConfig;
import com.melravo.sdk.mediation.AdNetworkType;
import com.melravo.sdk.mediation.Pam;

import java.util.HashMap;
import java.util.Map;

public class PrivacyPrefs {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PrivacyPrefs instance;
    private Context context;

    private String countryCode;
    private long lastAlertTime;
    private String impressionHistoryJson;
    private long initTime;
    private String userId;

    /**
     * The -1 start value is always replaced in the constructor by the stored code or by the
     * UNKNOWN code.
     */
    private int consentCode = -1;
    /**
     * Holds only networks with a stored or explicitly set code; a network absent here falls back
     * to consentCode.
     */
    private Map<AdNetworkType, Integer> consentByNetwork = new HashMap<>();
    private boolean ageRestricted;


    /**
     * Synchronized so that concurrent first calls build one instance; the application context is
     * kept so the static field never holds a caller's Activity.
     */
    public static synchronized PrivacyPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new PrivacyPrefs(context.getApplicationContext());
        }
        return instance;
    }

    public static void init(Context context) {
        getInstance(context);
    }

    private PrivacyPrefs(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences("piqPrefs", Context.MODE_PRIVATE);
        countryCode = prefs.getString("usercc", null);
        // When nothing is stored, both timestamps default to the current time, and that default
        // reaches storage only on a later save().
        lastAlertTime = prefs.getLong("lalt", System.currentTimeMillis());
        impressionHistoryJson = prefs.getString("kpvh", "");
        initTime = prefs.getLong("kit", System.currentTimeMillis());
        userId = prefs.getString("kui", null);
        consentCode = prefs.getInt("kgcs", Pam.PrivacyConsent.UNKNOWN.getCode());

        // 99 marks a network without its own stored consent
        for (AdNetworkType adNetworkType : AdNetworkType.values()) {
            int code = prefs.getInt("kgcs_" + adNetworkType.getShortId(), 99);
            if (code != 99) consentByNetwork.put(adNetworkType, code);
        }
        ageRestricted = prefs.getBoolean("kiuca", false);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getImpressionHistoryJson() {
        return impressionHistoryJson;
    }

    public Pam.PrivacyConsent getPrivacyConsent() {
        return Pam.PrivacyConsent.fromCode(consentCode);
    }

    public @Nullable
    String getUserId() {
        return userId;
    }

    public boolean isAgeRestricted() {
        return ageRestricted;
    }

    public void save() {
        SharedPreferences.Editor prefs = context.getSharedPreferences("piqPrefs", Context.MODE_PRIVATE).edit();
        prefs.putString("usercc", countryCode);
        prefs.putLong("lalt", lastAlertTime);
        prefs.putString("kpvh", impressionHistoryJson);
        prefs.putLong("kit", initTime);
        prefs.putString("kui", userId);
        prefs.putInt("kgcs", consentCode);
        prefs.putBoolean("kiuca", ageRestricted);
        // Per-network codes are written only for networks in the map; nothing here removes an
        // older key.
        for (AdNetworkType key: consentByNetwork.keySet()) {
            prefs.putInt("kgcs_" + key.getShortId(), consentByNetwork.get(key));
        }
        // apply() updates the preferences in memory at once and writes to disk in the background
        // without reporting failure.
        prefs.apply();
    }

    public void setImpressionHistoryJson(String impressionHistoryJson) {
        this.impressionHistoryJson = impressionHistoryJson;
    }

    /**
     * A debug server override, when set, replaces the fixed mediation endpoint.
     */
    public String getBaseUrl() {
        if (DebugConfig.hasServerOverride()) return DebugConfig.getServerOverride();
        return "https://mediation.example";
    }

    public long getInitTime() {
        return initTime;
    }

    public String getUserCountryCode() {
        return countryCode;
    }

    public void setUserCountryCode(String code) {
        countryCode = code;
    }

    public void setPrivacyConsent(Pam.PrivacyConsent consent) {
        consentCode = consent.getCode();
    }

    public void setNetworkConsent(AdNetworkType network, Pam.PrivacyConsent consent) {
        consentByNetwork.put(network, consent.getCode());
    }

    public Pam.PrivacyConsent getNetworkConsent(AdNetworkType network) {
        // For example, with a global NON_RESTRICTED code and no APPLOVIN entry, APPLOVIN gets
        // NON_RESTRICTED.
        if (consentByNetwork.containsKey(network)) {
            return Pam.PrivacyConsent.fromCode(consentByNetwork.get(network));
        }
        return getPrivacyConsent();
    }

    public void setAgeRestricted(boolean value) {
        ageRestricted = value;
    }
}
