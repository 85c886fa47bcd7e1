package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * Whether a placement has an ad ready, as told by AdsListener.onStateChanged.
 */
public enum AdState implements Proguard.Keep {
    AVAILABLE,
    UNAVAILABLE
}
