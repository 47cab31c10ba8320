/*
 * Tests EnumProportionalRoulette with a three-constant enum: a constant given zero weight must
 * never be drawn, and when every constant has zero weight each draw must return null.
 */
package com.seldevia.cis.genyvv.util;

import com.seldevia.cis.utiltest.GenyvvTestCase;

public class TestEnumProportionalRoulette
    extends GenyvvTestCase
{

    private enum Number {
        ONE, TWO, THREE
    }

    public void testZero() {
        EnumProportionalRoulette<Number> roulette =
            new EnumProportionalRoulette<Number>(Number.class);
        roulette.setWeight(Number.TWO, 0.0);
        for (int i = 0; i < 1000; i++) {
            Number number = roulette.nextElement();
            assertFalse("zero weight used", number == Number.TWO);
        }
    }

    public void testNoWeight() {
        EnumProportionalRoulette<Number> roulette =
            new EnumProportionalRoulette<Number>(Number.class);
        // With all three weights at zero there is nothing to choose, so each of the 1000 draws is
        // expected to yield null rather than a constant.
        roulette.setWeight(Number.ONE, 0.0);
        roulette.setWeight(Number.TWO, 0.0);
        roulette.setWeight(Number.THREE, 0.0);

        for (int i = 0; i < 1000; i++) {
            Number value = roulette.nextElement();
            assertNull("value found with no weight", value);
        }
    }

}
