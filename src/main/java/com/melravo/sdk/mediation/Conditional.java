package com.melravo.sdk.mediation;

import java.util.List;

/**
 * A rule that applies when all its conditions hold (see ConditionEvaluator).
 */
interface Conditional {
    List<String> getConditions();
}
