/*
 * Describes a docset run as a repository object: its docset, owner and type, start time, interval,
 * mode, run-now and schedule flags, status, estimated and processed counts, the taxonomies it uses
 * and its progress.
 */
package com.seldevia.ci;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

/**
 * A run of a document set: its type (production or test), schedule, status, counts and the
 * taxonomies it classifies against.
 */
public interface IDocsetRun extends IDfSysObject
{
    IDfId getDocsetId() throws DfException;
    void setDocsetId(IDfId oId) throws DfException;
    int getEstimatedCount() throws DfException;
    void setEstimatedCount(int iVal) throws DfException;
    int getProcessedCount() throws DfException;
    void setProcessedCount(int iVal) throws DfException;
    String getRunOwner() throws DfException;
    void setRunOwner(String strRunOwner) throws DfException;
    String getRunType() throws DfException;
    void setRunType(String strRunType) throws DfException;
    IDfTime getStartTime() throws DfException;
    void setStartTime(IDfTime oTime) throws DfException;
    int getRunInterval() throws DfException;
    void setRunInterval(int iVal) throws DfException;
    int getRunMode() throws DfException;
    void setRunMode(int iVal) throws DfException;
    boolean getRunNow() throws DfException;
    void setRunNow(boolean fVal) throws DfException;
    boolean getScheduleEnabled() throws DfException;
    void setScheduleEnabled(boolean fVal) throws DfException;
    String getRunStatus() throws DfException;
    void setRunStatus(String strRunStatus) throws DfException;
    /**
     * Only the first taxonomy id can be read here, while setTaxonomyId writes at any index.
     */
    IDfId getFirstTaxonomyId() throws DfException;
    void setFirstTaxonomyId(IDfId oId) throws DfException;
    void setTaxonomyId(int iIndex, IDfId oId) throws DfException;
    /**
     * Returns the same progress type that IDocProcessor.getProgress returns for a run id.
     */
    IDocsetRunProgress getProgress() throws DfException;
}
