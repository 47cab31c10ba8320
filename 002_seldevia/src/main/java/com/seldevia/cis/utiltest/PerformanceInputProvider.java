package com.seldevia.cis.utiltest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Test input provider for performance measures.
 *
 */
public class PerformanceInputProvider
{

    /**
     * Creates a collection of test inputs to be used for the test
     * duplicating the specified test inputs enough to perform the specified
     * number of tests.
     *
     * @param testInputs
     *            the inputs to use for the tests (using twice the same input
     *            (the same object reference) should be avoided as it may
     *            alter performances)
     * @param testCount
     *            number of tests
     */
    PerformanceInputProvider(Object[] testInputs, int testCount)
    {
        // Check number of test inputs
        if (testCount > testInputs.length)
        {
            // Inputs are reused in a cycle. For example, 3 inputs for 7 tests give indices
            // 0,1,2,0,1,2,0.
            System.out.println("Warning: only " + testInputs.length + " test inputs to run " + testCount
                    + " tests => reusing some test inputs");
        }

        // Populate test inputs
        Collection<Object> inputs = new ArrayList<Object>();
        for (int i = 0; i < testCount; i++)
        {
            // An empty input array with testCount > 0 throws ArithmeticException from the modulo.
            // With testCount 0, nextTestInput returns null at once.
            inputs.add(testInputs[i % testInputs.length]);
        }
        m_testInputs = inputs.iterator();
    }

    /**
     * Returns next input for the test.
     *
     * @return next input for the test or <code>null</code> if no more
     *         input
     */
    public synchronized Object nextTestInput()
    {
        // Synchronized because several test threads share one provider; null tells each thread to
        // stop.
        return m_testInputs.hasNext() ? m_testInputs.next() : null;
    }

    /**
     * Iterator over test inputs.
     */
    private final Iterator<Object> m_testInputs;

}
