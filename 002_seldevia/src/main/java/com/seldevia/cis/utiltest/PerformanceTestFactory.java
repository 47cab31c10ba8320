package com.seldevia.cis.utiltest;

/**
 * Factory of tests for performance measure.
 *
 */
public interface PerformanceTestFactory
{

    /**
     * Creates a performance test for the specified test inputs.
     * <p>
     * The test created will be executed on several threads.
     *
     * @param testInputProvider
     *            provider for test inputs to be passed to the test
     * @return test
     * @throws Exception
     *             if cannot create test
     */
    Runnable createPerformanceTest(PerformanceInputProvider testInputProvider) throws Exception;

}
