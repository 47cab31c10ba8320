/*
 * Tests ProportionalRoulette over an array of weights indexed from 0: every draw from next must be
 * a valid index, an index with zero weight is never drawn, and all-zero weights give -1 on each
 * draw.
 */
package com.seldevia.cis.genyvv.util;

import com.seldevia.cis.utiltest.GenyvvTestCase;

public class TestProportionalRoulette
    extends GenyvvTestCase
{

    public void testNoWrong() {
        double[] weights = { 1, 2, 3 };
        ProportionalRoulette roulette = new ProportionalRoulette(weights);
        for (int i = 0; i < 1000; i++) {
            int value = roulette.next();
            assertTrue("wrong value", value == 0 || value == 1 || value == 2);
        }
    }

    public void testZero() {
        // Index 1 sits between two positive weights, so only 0 and 2 may appear in the 1000 draws.
        double[] weights = { 1, 0, 3 };
        ProportionalRoulette roulette = new ProportionalRoulette(weights);
        for (int i = 0; i < 1000; i++) {
            int value = roulette.next();
            assertFalse("zero weight used", value == 1);
        }
    }

    public void testNoWeight() {
        double[] weights = { 0, 0, 0 };
        ProportionalRoulette roulette = new ProportionalRoulette(weights);

        for (int i = 0; i < 1000; i++) {
            int value = roulette.next();
            assertEquals("value found with no weight", -1, value);
        }
    }
}
