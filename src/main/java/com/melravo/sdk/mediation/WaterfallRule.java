package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Proguard;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs a list of condition strings with an ordered waterfall and optional ServingParams, exposed
 * only through getters.
 */
public class WaterfallRule implements Conditional, Proguard.Keep {
    private List<String> conditions;
    /**
     * The waterfall starts as an empty list, while conditions and servingParams start null.
     */
    private List<String> waterfall = new ArrayList<>();
    private ServingParams servingParams;

    @Override
    public List<String> getConditions() {
        return conditions;
    }

    public ServingParams getServingParams() {
        return servingParams;
    }

    public List<String> getWaterfall() {
        return waterfall;
    }
}
