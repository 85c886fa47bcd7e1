/*
 * Chooses how long to hold off reloading after a failed ad load, by error kind, and makes
 * 8-character alphanumeric request ids.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.StringGenerator;

import java.util.concurrent.TimeUnit;

public class AdRetryUtils {
    /**
     * DISABLED waits 10800 seconds, NETWORK_ERROR 30, NO_FILL the configured minimum, and any
     * other error 600.
     */
    static int getRetryDelaySeconds(AdError adError, AppMediationSettings settings) {
        switch (adError) {
            case DISABLED:
                return (int) TimeUnit.HOURS.toSeconds(3);
            case NO_FILL:
                return settings.getMinimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds();
            case NETWORK_ERROR:
                return 30;
            default:
                return (int) TimeUnit.MINUTES.toSeconds(10);
        }
    }

    public static String generateRequestId() {
        return StringGenerator.generate(StringGenerator.AlphaBet.ALPHANUMERIC, 8);
    }
}
