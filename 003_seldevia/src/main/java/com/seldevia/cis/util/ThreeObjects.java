/*
 * Extends the two-value holder with a final third value, stored alongside the inherited first and
 * second values.
 */
package com.seldevia.cis.util;

/**
 * Combine three objects
 */
public class ThreeObjects<O1, O2, O3> extends TwoObjects<O1, O2> {

    private final O3 o3;

    public ThreeObjects(O1 o1, O2 o2, O3 o3) {
        super(o1, o2);
        this.o3 = o3;
    }

    /**
     * @return third object
     */
    public O3 getObjectThree() {
        return o3;
    }
}
