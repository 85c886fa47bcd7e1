package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

import java.util.List;
import java.util.Map;

/**
 * The ad sources by name and the rules whose waterfalls name them, for one ad type.
 */
public class WaterfallInstructions implements Proguard.Keep {
    private Map<String, AdUnitInfo> sources;
    private List<WaterfallRule> rules;

    Map<String, AdUnitInfo> getSources() {
        return sources;
    }

    List<WaterfallRule> getRules() {
        return rules;
    }
}
