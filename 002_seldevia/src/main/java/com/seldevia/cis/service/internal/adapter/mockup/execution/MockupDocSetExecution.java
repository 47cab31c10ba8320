/*
 * Describes one generated doc set by its index and document count, and serves its documents
 * through a fresh MockupContentIterator on each getDocHandles call, so each call starts again at
 * document 0. Scheduling properties come from a new MockupSchedulingProperties that reports only
 * the execution mode. The id is the bare index as decimal text, so set 3 has id "3" while its
 * documents have ids "3_0", "3_1" and so on. Every other query or control call, such as a forced
 * run or stop, fails the test.
 */
package com.seldevia.cis.service.internal.adapter.mockup.execution;

import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;

import junit.framework.Assert;

public class MockupDocSetExecution implements DocSetExecution
{
    public MockupDocSetExecution(int docSetIndex, int docCount)
    {
        m_docSetIndex = docSetIndex;
        m_docCount = docCount;
    }

    @Override
    public void refreshContent(ContentSession s)
    {
        Assert.fail("Unexpected call");
    }

    @Override
    public boolean isQueueBoundDocset()
    {
        Assert.fail("Unexpected call");
        return false;
    }

    @Override
    public boolean isDefaultDocset()
    {
        Assert.fail("Unexpected call");
        return false;
    }

    @Override
    public ContentIterator<DocHandle> getDocHandles(ContentSession s)
    {
        // The session argument is ignored; the iterator depends only on the index and count given
        // at construction.
        return new MockupContentIterator(m_docSetIndex, m_docCount);
    }

    @Override
    public String getName()
    {
        // Every instance returns the same simple class name, so names do not tell doc sets apart;
        // getId carries the index.
        return getClass().getSimpleName();
    }

    @Override
    public String getTypeId()
    {
        Assert.fail("Unexpected call");
        return null;
    }

    @Override
    public SchedulingProperties getSchedulingProperties(ContentSession session)
    {
        // A new object per call, yet all of them behave identically because the class keeps no
        // state.
        return new MockupSchedulingProperties();
    }

    @Override
    public DocsetConfiguration getDocsetConfiguration(ContentSession sessionAdapter)
    {
        Assert.fail("Unexpected call");
        return null;
    }

    @Override
    public ContentId getId()
    {
        return new MockupContentId(Integer.toString(m_docSetIndex));
    }

    @Override
    public void forceSingleRun()
    {
        Assert.fail("Unexpected call");
    }

    @Override
    public void setForceStop(boolean forceStop)
    {
        Assert.fail("Unexpected call");
    }

    @Override
    public boolean getForcedRun(boolean clearStatus)
    {
        Assert.fail("Unexpected call");
        return false;
    }

    @Override
    public boolean getForcedStop()
    {
        Assert.fail("Unexpected call");
        return false;
    }

    private final int m_docSetIndex;
    private final int m_docCount;
}
