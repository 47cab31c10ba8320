package com.seldevia.ci;

import com.seldevia.fc.common.IDfId;

/**
 * The progress of a docset run at one moment: its status and its counts of documents.
 */
public interface IDocsetRunProgress
{
    void setRunId(IDfId oRunId);

    void setStatus(String strStatus);

    void setEstimatedCount(int iCount);

    void setProcessedCount(int iCount);

    IDfId getRunId();

    String getStatus();

    int getEstimatedCount();

    int getProcessedCount();
}
