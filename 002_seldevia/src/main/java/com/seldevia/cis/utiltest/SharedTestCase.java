package com.seldevia.cis.utiltest;

/** Base class to implement unit tests for the Shared module. */
public abstract class SharedTestCase extends CisTestCase
{
    /**
     * Module name that the constructor of this class passes to CisTestCase.
     */
    private static final String MODULE_NAME = "shared";

    public SharedTestCase()
    {
        super(MODULE_NAME);
    }
}
