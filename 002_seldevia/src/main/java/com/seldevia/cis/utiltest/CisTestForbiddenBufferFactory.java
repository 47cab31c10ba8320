package com.seldevia.cis.utiltest;

import com.seldevia.cis.yvv.util.buffer.DirectBufferFactory;

import java.nio.ByteBuffer;

/**
 * Implementation of <code>DirectBufferFactory</code> to be used in unit
 * tests that does not allow the <code>createDirectBuffer</code> method to be
 * called.
 *
 */
class CisTestForbiddenBufferFactory implements DirectBufferFactory
{

    /**
     * {@inheritDoc}
     * <p>
     * Overridden to throw an exception when called.
     */
    public ByteBuffer createDirectBuffer(int capacity)
    {
        // Always throws; this factory is replaced on the first setUp.
        throw new UnsupportedOperationException("Creating a direct buffer is not allowed in the constructor of unit test (see "
                + CisTestCase.class.getName()
                + " for more info). Please create it in the doSetUp() method.");
    }

}
