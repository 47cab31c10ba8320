/*
 * A plain mutable holder for the run id, status and two document counts of a docset run. Each
 * setter stores its value unchecked, and the matching getter returns it.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.IDocsetRunProgress;
import com.seldevia.fc.common.IDfId;

/**
 * Holds the progress of a docset run as DocsetRun.getProgress() reads it.
 */
public class DocsetRunProgress implements IDocsetRunProgress
{
    public void setRunId(IDfId oRunId)
    {
        mRunId = oRunId;
    }

    public void setStatus(String strStatus)
    {
        mstrStatus = strStatus;
    }

    public void setEstimatedCount(int iCount)
    {
        miEstimatedCount = iCount;
    }

    public void setProcessedCount(int iCount)
    {
        miProcessedCount = iCount;
    }

    public IDfId getRunId()
    {
        return mRunId;
    }

    public String getStatus()
    {
        return mstrStatus;
    }

    public int getEstimatedCount()
    {
        return miEstimatedCount;
    }

    public int getProcessedCount()
    {
        return miProcessedCount;
    }

    private IDfId mRunId;
    private String mstrStatus;
    /**
     * The counts start at 0 and the id and status at null until set. Nothing ties the processed
     * count to the estimated one.
     */
    private int miEstimatedCount;
    private int miProcessedCount;
}
