package com.seldevia.cis.service.internal.adapter.mockup.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;

import junit.framework.Assert;

/**
 * Mock up implementation of a docset execution.
 */
public class MockupDocSetExecution implements DocSetExecution {
    public MockupDocSetExecution(int docSetIndex, int docCount, DocsetConfiguration docsetConfiguration) {
        m_docSetIndex = docSetIndex;
        m_docCount = docCount;
        m_docsetConfiguration = docsetConfiguration;
    }

    /**
     * This operation has no effect for the mock up.
     * 
     * @see DocSetExecution#refreshContent(ContentSession)
     */
    public void refreshContent(ContentSession session) throws ContentException {
    }

    /**
     * Unsupported operation
     * 
     * @see DocSetExecution#isQueueBoundDocset()
     */
    public boolean isQueueBoundDocset() {
        // Assert.fail throws AssertionFailedError, so any call fails the running test and the
        // return below is never reached.
        Assert.fail("Unexpected call");
        return false;
    }

    /**
     * See {@link DocSetExecution#isDefaultDocset()}
     */
    public boolean isDefaultDocset() {
        Assert.fail("Unexpected call");
        return false;
    }

    /**
     * Return an iterator over the requested number of mockup documents of
     * this docset.
     * 
     * @see DocSetExecution#getDocHandles(ContentSession)
     */
    public ContentIterator<DocHandle> getDocHandles(ContentSession connection) throws ContentException {
        // Each call builds a new iterator, so every call starts again at document 0.
        return new MockupContentIterator(m_docSetIndex, this, m_docCount, m_docsetConfiguration);
    }

    /**
     * Returns a dummy name
     * 
     * @see DocSetExecution#getName()
     */
    public String getName() {
        // All instances share this name whatever their docset index.
        return getClass().getSimpleName();
    }

    /**
     * Docset item id is not supported
     * 
     * @see DocSetExecution#getTypeId()
     */
    public String getTypeId() {
        Assert.fail("Unexpected call");
        return null;
    }

    /**
     * Return a schedulable mockup scheduling property
     * 
     * @see DocSetExecution#getSchedulingProperties(ContentSession)
     */
    public SchedulingProperties getSchedulingProperties(ContentSession connection) throws ContentException {
        // A new properties object is built on each call; the no-argument constructor makes it
        // schedulable.
        return new MockupSchedulingProperties();
    }

    /**
     * Not supported by the mock up
     * 
     * @see DocSetExecution#getDocsetConfiguration(ContentSession)
     */
    public DocsetConfiguration getDocsetConfiguration(ContentSession connection) {
        Assert.fail("Unexpected call");
        return null;
    }

    /**
     * see {@link DocSetExecution#getId()}
     */
    public ContentId getId() {
        // The docset id is the bare index, e.g. "2"; document ids always contain "_", so the two
        // kinds of strings never match.
        return new MockupContentId(Integer.toString(m_docSetIndex), this);
    }

    /**
     * See {@link DocSetExecution#forceSingleRun()}
     */
    public synchronized void forceSingleRun() {
        // The field is volatile, so a flag set here is seen by other threads that call
        // getForcedRun.
        m_forceRun = true;
    }

    /**
     * see {@link DocSetExecution#setForceStop(boolean)}
     */
    public void setForceStop(boolean stop) {
        // No op for the mock up
    }

    /**
     * See {@link DocSetExecution#getForcedRun(boolean)}
     */
    public synchronized boolean getForcedRun(boolean clear) {
        boolean temp = m_forceRun;
        // Returns the value before clearing; with clear true a set flag reads true once and then
        // false, and with clear false it stays set.
        m_forceRun &= !clear;
        return temp;
    }

    /**
     * See {@link DocSetExecution#getForcedStop()}
     */
    public boolean getForcedStop() {
        return false;
    }

    private final int m_docSetIndex;

    private final int m_docCount;

    private final DocsetConfiguration m_docsetConfiguration;

    private volatile boolean m_forceRun = false;
}
