/*
 * Evaluates small text conditions against a parameter map. evaluateAll combines conditions with a
 * logical AND. evaluateCondition reads either a membership form, "<property> in [<values>]", or a
 * binary form, "<property> <operator> <value>". The singleton instance holds no state, so a single
 * evaluator serves every caller. Parse and evaluation errors come out as an EvaluationException;
 * the @SneakyThrows annotation lets that checked exception escape without a throws clause.
 */
package com.melravo.sdk.mediation;

import com.melravo.sdk.common.Logger;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

@SuppressWarnings({"unused", "WeakerAccess"})
class ConditionEvaluator {
    private static ConditionEvaluator instance = new ConditionEvaluator();

    public static ConditionEvaluator getInstance() {
        return instance;
    }

    // The conditions are joined with short-circuit &&, so once one is false the later ones are
    // never evaluated and cannot throw. An empty list yields true. Each condition is trimmed
    // before it is evaluated.
    boolean evaluateAll(MediationParams.ParamMap context, List<String> conditions) {
        boolean conditionSatisfied = true;
        for (String condition : conditions) {
            conditionSatisfied = conditionSatisfied && evaluateCondition(context, condition.trim());
        }
        return conditionSatisfied;
    }

    // A blank condition counts as satisfied. The text is split on runs of spaces, and the second
    // token being exactly "in" selects the membership form.
    @SneakyThrows
    private boolean evaluateCondition(MediationParams.ParamMap context, String condition) {
        if (condition.trim().isEmpty())
            return true;

        String[] split = condition.split("\\ +");
        if (split.length >= 3 && split[1].trim().equals("in")) {

            String propertyName = split[0].trim();
            // The context value is cast to String, so a non-String value raises ClassCastException
            // here; this cast sits outside the try that wraps errors below.
            String propertyValue = (String) context.get(propertyName);
            if (propertyValue == null)
                return false;

            // Adding 4 skips the three characters of " in" plus the following space. Because
            // split[1] is "in", the first " in" is the one right after the property name.
            int inIndex = condition.indexOf(" in") + 4;
            String arrayText = condition.substring(inIndex).trim();
            // Quotes, brackets and spaces are stripped before splitting on commas, so "['US',
            // 'CA']" becomes "US,CA" and then [US, CA]. Listed values therefore cannot contain
            // spaces, quotes or brackets. The match is exact and case-sensitive.
            String arrayContent = arrayText.replaceAll("'|\\[|\\]|\\ ", "").trim();
            String[] conditionValues = arrayContent.split(",");

            return Arrays.asList(conditionValues).contains(propertyValue);
        } else {
            int firstSpace = condition.indexOf(" ");
            if (firstSpace == -1)
                throw new EvaluationException("Expecting <property> <operator> <value>", condition);

            // The property runs up to the first space, the operator lies between the first and
            // second spaces, and the value is everything after the second space, including any
            // further spaces.
            String propertyName = condition.substring(0, firstSpace);
            int secondSpace = condition.indexOf(" ", firstSpace + 1);
            if (secondSpace == -1)
                throw new EvaluationException("Expecting <property> <operator> <value>", condition);

            String operator = condition.substring(firstSpace + 1, secondSpace);

            // Only a missing key returns false here. A key present with a null value goes on and
            // fails inside the try below.
            if (!context.containsKey(propertyName)) {
                Logger.logError("Property not found: " + propertyName + " returning false.");
                return false;
            }

            Object propertyValue = context.get(propertyName);
            String conditionValue = condition.substring(secondSpace + 1);

            try {
                switch (operator) {
                    // The operators "<", ">" and "==" compare strings lexicographically, so "10" <
                    // "9" is true. Numeric comparison uses lt, gt and eq.
                    case "<":
                        return ((String) propertyValue).compareTo(conditionValue) < 0;
                    case ">":
                        return ((String) propertyValue).compareTo(conditionValue) > 0;
                    case "==":
                        // A Boolean property is compared against Boolean.valueOf(conditionValue),
                        // which is true only for "true" in any letter case.
                        if (propertyValue instanceof Boolean)
                            return propertyValue == Boolean.valueOf(conditionValue);
                        else
                            return ((String) propertyValue).compareTo(conditionValue) == 0;

                    case "lt":
                        // The property is parsed through toString, so numeric and string values
                        // both work. Unparseable text throws NumberFormatException, which is
                        // wrapped below.
                        return Double.valueOf(propertyValue.toString()).doubleValue() < Double.valueOf(conditionValue).doubleValue();

                    case "gt":
                        return Double.valueOf(propertyValue.toString()).doubleValue() > Double.valueOf(conditionValue).doubleValue();

                    case "eq":
                        // Double.equals is used, so NaN equals NaN and 0.0 does not equal -0.0.
                        return Double.valueOf(propertyValue.toString()).equals(Double.valueOf(conditionValue));

                    default:
                        throw new EvaluationException("Unknown operator: " + operator, condition);
                }
            } catch (Throwable e) {
                // Every failure, including the unknown-operator exception thrown just above, is
                // rethrown as an "Error evaluating" exception that keeps the original as its
                // cause.
                throw new EvaluationException("Error evaluating: ", condition, e);
            }
        }


    }

}
