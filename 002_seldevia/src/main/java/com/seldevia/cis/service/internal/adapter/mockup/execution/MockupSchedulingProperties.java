package com.seldevia.cis.service.internal.adapter.mockup.execution;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;

import java.util.Date;

import junit.framework.Assert;

/**
 * Answers getExecutionMode with ExecutionMode.TEST and fails the test on every other query or
 * state update, so code handed these properties by MockupDocSetExecution may only read the mode.
 * The class keeps no fields, so separate instances are interchangeable. Each return after
 * Assert.fail is never reached and only satisfies the compiler.
 */
public class MockupSchedulingProperties implements SchedulingProperties
{
    @Override
    public ExecutionMode getExecutionMode()
    {
        // The same constant is returned on every call, whatever the doc set.
        return ExecutionMode.TEST;
    }

    @Override
    public long getRunIntervalMillis()
    {
        Assert.fail("Unexpected call");
        return 0;
    }

    @Override
    public long getMillisBeforeNextRun()
    {
        Assert.fail("Unexpected call");
        return 0;
    }

    @Override
    public boolean isSchedulable()
    {
        Assert.fail("Unexpected call");
        return false;
    }

    @Override
    public void setExecutionStarting(Date date, ContentSession session, int docCount) throws ContentException
    {
        // Each state setter fails before doing anything, so no execution start or end is ever
        // recorded here.
        Assert.fail("Unexpected call");
    }

    @Override
    public void setExecutionTerminatedInternalState(Date date, int docCount, boolean hasSoftDocError, int iNbDocProcessed, boolean isRestartLater)
    {
        Assert.fail("Unexpected call");
    }

    @Override
    public void setExecutionTerminatedExternalState(ContentSession session, int docCount) throws ContentException
    {
        Assert.fail("Unexpected call");
    }

    @Override
    public String getRunOwner() throws ContentException
    {
        Assert.fail("Unexpected call");
        return null;
    }

    @Override
    public ContentId getId() throws ContentException
    {
        Assert.fail("Unexpected call");
        return null;
    }
}
