package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

/**
 * A rule's impression caps, read from the instructions; a null cap does not limit.
 */
public class ServingParams implements Proguard.Keep {
    private Integer maximumImpressionsPerDay;
    private Integer maximumImpressionsPerHour;
    private Integer minimumMinutesBetweenAds;

    public Integer getMaximumImpressionsPerDay() {
        return maximumImpressionsPerDay;
    }

    public Integer getMaximumImpressionsPerHour() {
        return maximumImpressionsPerHour;
    }

    public Integer getMinimumMinutesBetweenAds() {
        return minimumMinutesBetweenAds;
    }
}
