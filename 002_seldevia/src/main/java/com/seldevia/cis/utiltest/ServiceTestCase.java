package com.seldevia.cis.utiltest;

/** Base class to implement unit tests for the service module. */
public abstract class ServiceTestCase extends CisTestCase
{
    /**
     * Module name that every constructor of this class passes to CisTestCase.
     */
    private static final String MODULE_NAME = "service";

    public ServiceTestCase()
    {
        super(MODULE_NAME);
    }

    public ServiceTestCase(boolean checkThreads)
    {
        super(MODULE_NAME, checkThreads);
    }

}
