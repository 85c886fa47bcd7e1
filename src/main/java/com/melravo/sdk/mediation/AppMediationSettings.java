/*
 * Holds mediation tuning values with fixed defaults. Only test mode has a setter.
 */
package com.melravo.sdk.mediation;

import java.util.concurrent.TimeUnit;

public class AppMediationSettings {
    /**
     * Stays in test mode until setInTestMode(false) is called.
     */
    private boolean isInTestMode = true;
    private int loadAdTimeoutSeconds = 30;
    private int vungleMaxSecondsToWaitForInit = 5;
    /**
     * Ten minutes expressed in seconds, which is 600.
     */
    private int minimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds = (int) TimeUnit.MINUTES.toSeconds(10);
    /**
     * One hour expressed in milliseconds, which is 3,600,000. Unlike the seconds-based fields,
     * this one is in milliseconds.
     */
    private long minimumTimeBetweenInstructionsRefreshMills = TimeUnit.HOURS.toMillis(1);

    public int getLoadAdTimeoutSeconds() {
        return loadAdTimeoutSeconds;
    }

    public long getMinimumTimeBetweenInstructionsRefreshMills() {
        return minimumTimeBetweenInstructionsRefreshMills;
    }

    public int getMinimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds() {
        return minimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds;
    }

    public int getVungleMaxSecondsToWaitForInit() {
        return vungleMaxSecondsToWaitForInit;
    }

    public boolean isInTestMode() {
        return isInTestMode;
    }

    public void setInTestMode(boolean inTestMode) {
        isInTestMode = inTestMode;
    }
}
