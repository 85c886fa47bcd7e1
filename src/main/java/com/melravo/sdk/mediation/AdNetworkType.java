/*
 * Enumerates seven ad networks, each paired with a one-letter short id. getShortId and fromShortId
 * convert between a constant and its letter.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * List of ad networks
 */
public enum AdNetworkType implements Proguard.Keep {
    FAN("F"),
    ADMOB("A"),
    GAM("G"),
    UNITY("U"),
    VUNGLE("V"),
    APPLOVIN("L"),
    IRONSOURCE("I");

    private final String shortId;

    AdNetworkType(String shortId) {
        this.shortId = shortId;
    }

    public String getShortId() {
        return shortId;
    }

    /**
     * The inverse of getShortId for exactly the seven letters. Any other string throws
     * IllegalStateException, and a null id throws NullPointerException from the string switch.
     */
    public static AdNetworkType fromShortId(String shortId) {
        switch (shortId) {
            case "F":
                return FAN;
            case "A":
                return ADMOB;
            case "G":
                return GAM;
            case "U":
                return UNITY;
            case "V":
                return VUNGLE;
            case "L":
                return APPLOVIN;
            case "I":
                return IRONSOURCE;
            default:
                throw new IllegalStateException("Unknwon ad network: " + shortId);
        }
    }
}
