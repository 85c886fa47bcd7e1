package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * Full-screen ad types. The short id tags events as "at".
 */
public enum AdType implements Proguard.Keep {
    INTERSTITIAL("I"),
    REWARDED_VIDEO("R");

    private final String shortId;

    AdType(String shortId) {
        this.shortId = shortId;
    }

    public String getShortId() {
        return shortId;
    }
}
