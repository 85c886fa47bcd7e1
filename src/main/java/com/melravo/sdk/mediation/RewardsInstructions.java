package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

import java.util.List;

/**
 * The reward rules of rewarded placements; the first rule that matches gives the reward.
 */
public class RewardsInstructions implements Proguard.Keep {
    private List<ConditionalReward> rules;

    List<ConditionalReward> getRules() {
        return rules;
    }
}
