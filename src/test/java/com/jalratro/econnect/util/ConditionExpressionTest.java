/*
 * Puts two conditions side by side, COLOR_ID = 3 and then SEASON = 'W', and expects
 * buildConditionTree to throw IllegalArgumentException.
 */
package com.jalratro.econnect.util;

import org.junit.Test;

/** A condition expression with tokens left over after the conditions is refused, not cut short. */
public class ConditionExpressionTest {

    @Test(expected = IllegalArgumentException.class)
    public void conditionsWithoutAndOrAreRefused() {
        ConditionExpression.buildConditionTree(ConditionExpression.parse("COLOR_ID = 3 SEASON = 'W'"));
    }
}
