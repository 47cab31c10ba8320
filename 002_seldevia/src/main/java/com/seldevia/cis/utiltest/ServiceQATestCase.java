package com.seldevia.cis.utiltest;

/** Base class to implement QA tests for the service module. */
public abstract class ServiceQATestCase extends CisTestCase
{
    /**
     * Module name that every constructor of this class passes to CisTestCase.
     */
    private static final String MODULE_NAME = "qa_service";

    public ServiceQATestCase()
    {
        super(MODULE_NAME);
    }

    public ServiceQATestCase(boolean checkThreads)
    {
        super(MODULE_NAME, checkThreads);
    }
}
