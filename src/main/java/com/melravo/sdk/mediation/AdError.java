package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * Why a load or show failed. Events carry the name.
 */
public enum AdError implements Proguard.Keep {
    UNKNOWN,
    NO_FILL,
    NETWORK_ERROR,
    SERVER_ERROR,
    INTERNAL_ERROR,
    INVALID_REQUEST,
    NOT_CONFIGURED,
    LOAD_TOO_FREQUENTLY,
    DISABLED,
    TIMEOUT,
    SHOW_FAILED
}
