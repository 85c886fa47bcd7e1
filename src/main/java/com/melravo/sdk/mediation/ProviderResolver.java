/*
 * Turns parsed instructions plus the current params into a WaterfallAdProvider for one placement.
 * createProvider adds the placement to the params for the time of the call. For rewarded video it
 * takes the reward from the first matching reward rule. It then picks the first matching waterfall
 * rule from the interstitial or rewarded section and looks up each named ad source to get a shared
 * provider per slot. Any failure, including no matching rule or a missing source, surfaces as
 * MediationException, and the placement key is removed in every case.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Responsible of:
 * 1) adding the placement param to every rule evaluation.
 * 2) returning the first rule which matches current conditions, failing if no rule was matched.
 * 3) verifying every ad source referenced by the waterfall exists.
 */
class ProviderResolver {
    private final ConditionEvaluator conditionEvaluator;
    private final MediationInstructions instructions;

    ProviderResolver(Context context, MediationInstructions instructions) {
        this.instructions = instructions;
        conditionEvaluator = ConditionEvaluator.getInstance();
        new GsonBuilder().setPrettyPrinting().create();
        context.getApplicationContext();
    }

    @NonNull
    @SneakyThrows
    WaterfallAdProvider createProvider(Activity activity,
                                       String placementName,
                                       MediationParams.ParamMap customScopeParams,
                                       boolean rewardServerCallbacksEnabled,
                                       AdType adType,
                                       AppMediationSettings globalMediationSettings,
                                       String serverRequestId) {
        WaterfallAdProvider provider;
        try {

            // Lets rules condition on the placement; the finally below removes the key so the
            // caller's map does not keep it.
            customScopeParams.put("placement", placementName);
            Reward reward = null;
            // Only rewarded video gets a reward; other ad types pass a null reward to the
            // waterfall.
            if (adType == AdType.REWARDED_VIDEO) {
                ConditionalReward rewardRule = (ConditionalReward) matchRule(instructions.getRewards()
                        .getRules(), customScopeParams);
                reward = rewardRule.getReward();
            }

            // get the rules
            WaterfallInstructions waterfall;
            // Every ad type other than interstitial reads the rewarded section.
            if (adType == AdType.INTERSTITIAL) {
                waterfall = instructions.getInterstitial();
            } else {
                waterfall = instructions.getRewarded();
            }

            // Rule order matters: the first rule whose conditions all hold decides the waterfall.
            WaterfallRule rule = (WaterfallRule) matchRule(waterfall.getRules(), customScopeParams);

            List<String> waterfallOrder = rule.getWaterfall();
            SharedAdProvider[] sharedProviders = new SharedAdProvider[waterfallOrder.size()];
            // Slot i of the array holds the provider for the i-th source name, keeping the rule's
            // waterfall order.
            for (int i = 0; i < waterfallOrder.size(); i++) {
                String adSourceName = waterfallOrder.get(i);
                AdUnitInfo src = waterfall.getSources().get(adSourceName);
                if (src == null) {
                    throw new MediationException(instructions, "Mediation Insturctions waterfall references an non-existing adsource named: " + adSourceName);
                }
                sharedProviders[i] = ProviderFactory.getSharedProvider(activity, src, adType, globalMediationSettings);
            }

            provider = new WaterfallAdProvider(placementName, Arrays.copyOf(sharedProviders, sharedProviders.length, SharedAdProvider[].class), adType, reward, rewardServerCallbacksEnabled, rule.getServingParams(), serverRequestId);

        } catch (Throwable e) {
            // Every failure is wrapped, including a MediationException thrown inside the try,
            // which ends up as the cause of a new one.
            throw new MediationException(instructions, e);
        } finally {
            customScopeParams.remove("placement");
        }

        return provider;
    }


    @SneakyThrows
    private Conditional matchRule(List<? extends Conditional> rules, MediationParams.ParamMap params) {
        // Walks the rules in list order and returns the first one for which evaluateAll accepts
        // the params; an empty list or no match throws.
        for (Conditional rule : rules) {
            if (conditionEvaluator.evaluateAll(params, rule.getConditions())) {
                return rule;
            }
        }
        throw new MediationException(instructions, "No rule has been matched, is there a default rule?");
    }
}
