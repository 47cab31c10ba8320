package com.seldevia.cis.util;

/**
 * Combine two objects
 */
public class TwoObjects<O1, O2> {

    private final O1 o1;
    private final O2 o2;

    /**
     * Fields are final with no setters, so the references never change after construction.
     */
    public TwoObjects(O1 o1, O2 o2) {
        this.o1 = o1;
        this.o2 = o2;
    }

    /**
     * @return first object
     */
    public O1 getObjectOne() {
        return o1;
    }

    /**
     * @return second object
     */
    public O2 getObjectTwo() {
        return o2;
    }
}
