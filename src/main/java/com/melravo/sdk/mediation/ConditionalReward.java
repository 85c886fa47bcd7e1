/*
 * Pairs a list of condition strings with the reward they select. Nothing in this class assigns
 * either field, so other code must fill them.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

import java.util.List;

class ConditionalReward implements Conditional, Proguard.Keep {
    public ConditionalReward() {
    }

    private List<String> conditions;
    private Reward reward;

    @Override
    public List<String> getConditions() {
        return conditions;
    }

    public Reward getReward() {
        return reward;
    }
}
