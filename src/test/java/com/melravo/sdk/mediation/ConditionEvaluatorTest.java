/*
 * Tests ConditionEvaluator.evaluateAll, which holds only when every condition in the list holds
 * for a ParamMap. One test builds its params through MediationParams.buildParams after
 * PamFixture.start, so custom properties and the stored install time feed the rules. The others
 * build small maps with params. Covered: the in operator, string versus numeric comparison, empty
 * and blank conditions, and malformed conditions.
 */
package com.melravo.sdk.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConditionEvaluatorTest {
    private final ConditionEvaluator evaluator = ConditionEvaluator.getInstance();

    private boolean eval(MediationParams.ParamMap params, String... conditions) {
        return evaluator.evaluateAll(params, Arrays.asList(conditions));
    }

    private MediationParams.ParamMap params(Object... keyValues) {
        MediationParams.ParamMap params = new MediationParams.ParamMap();
        // Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException
        // when the last key is reached.
        for (int i = 0; i < keyValues.length; i += 2) params.put((String) keyValues[i], keyValues[i + 1]);
        return params;
    }

    @Test
    public void rulesAreMatchedAgainstTheBuiltParams() throws Exception {
        PamFixture.start();
        Pam.setCustomProperty("level", "5");
        MediationParams.ParamMap params = MediationParams.buildParams(RuntimeEnvironment.getApplication());
        // A custom property appears with a leading underscore, so level is matched as _level.
        assertEquals("5", params.get("_level"));
        assertEquals(PamFixture.INSTALL_TIME, params.get("installTimeMs"));
        // installTimeMs comes from INSTALL_TIME, so secondsSinceInstall is far above 1000.
        assertTrue(eval(params, "platform == Android", "_level in ['4', '5']", "secondsSinceInstall gt 1000"));
        // False because 5 is not in the list, even though the platform condition matches.
        assertFalse(eval(params, "platform == Android", "_level in [1, 2]"));
    }

    @Test
    public void inMatchesListedStringsOnly() {
        MediationParams.ParamMap params = params("country", "US");
        assertTrue(eval(params, "country in ['US', 'CA']"));
        assertFalse(eval(params, "country in [DE]"));
        // A key missing from the params makes in false rather than throwing.
        assertFalse(eval(params, "missing in [US]"));
    }

    @Test
    public void symbolOperatorsCompareStringsAndWordOperatorsNumbers() {
        MediationParams.ParamMap params = params("v", "10", "flag", true);
        // Symbol operators compare text, and "10" sorts before "9", so v < 9 holds while v > 9
        // does not.
        assertTrue(eval(params, "v < 9"));
        assertFalse(eval(params, "v > 9"));
        assertTrue(eval(params, "v == 10"));
        // A Boolean param matches the text true with ==.
        assertTrue(eval(params, "flag == true"));
        // Word operators compare numbers: 10 is not less than 9, is greater than 9, and equals
        // 10.0.
        assertFalse(eval(params, "v lt 9"));
        assertTrue(eval(params, "v gt 9"));
        assertTrue(eval(params, "v eq 10.0"));
    }

    @Test
    public void allConditionsMustHold() {
        MediationParams.ParamMap params = params("a", "1");
        // An empty condition list holds.
        assertTrue(eval(params));
        // A blank condition is skipped rather than failing the list.
        assertTrue(eval(params, "  ", "a == 1"));
        assertFalse(eval(params, "a == 1", "a == 2"));
        // A missing key makes == false, not an error.
        assertFalse(eval(params, "b == 1"));
        assertTrue(evaluator.evaluateAll(params, Collections.<String>emptyList()));
    }

    @Test
    public void malformedConditionsThrowEvaluationException() {
        MediationParams.ParamMap params = params("a", "1", "n", 3);
        // In order: no operator, no operand, an unknown operator, a symbol comparison on the
        // Integer n, and a word comparison with a non-numeric operand.
        for (String condition : new String[]{"a", "a ==", "a ~ 1", "n < 1", "a lt x"}) {
            try {
                eval(params, condition);
                fail("no exception for " + condition);
            } catch (Exception e) {
                assertTrue(condition + ": " + e, e instanceof EvaluationException);
            }
        }
    }
}
