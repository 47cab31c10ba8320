package com.seldevia.cis.utiltest;

/**
 * Specific version that passes the CI API library.
 *
 */
public abstract class CiApiTestCase extends CisTestCase
{

    /**
     * Creates a new CI API unit test.
     */
    public CiApiTestCase()
    {
        // Thread checking is on by default through the one-argument parent constructor.
        super(MODULE_NAME);
    }

    /**
     * Creates a new CI API unit test.
     *
     * @param checkThreads
     *            <code>true</code> if threads must be checked,
     *            <code>false</code> otherwise
     */
    public CiApiTestCase(boolean checkThreads)
    {
        // Lets a test turn off the check for threads still running after the test.
        super(MODULE_NAME, checkThreads);
    }

    /**
     * Name of CI API library.
     */
    private static final String MODULE_NAME = "qa_ci";

}
