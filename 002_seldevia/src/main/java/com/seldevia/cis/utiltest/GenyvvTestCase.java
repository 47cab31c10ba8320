package com.seldevia.cis.utiltest;

/**
 * A GENYVV unit test.
 *
 */
public abstract class GenyvvTestCase extends CisTestCase
{

    /**
     * Creates a new GENYVV unit test.
     */
    public GenyvvTestCase()
    {
        // Thread checking is always on here.
        super(MODULE_NAME);
    }

    /**
     * Name of GENYVV library.
     */
    private static final String MODULE_NAME = "genyvv";

}
