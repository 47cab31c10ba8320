/*
 * Describes the relation that assigns a document to a category, carrying the category, chronicle
 * and document ids, the assignment status and type, an int relevance, the modifier, the id of the
 * run that made it and whether it is active.
 */
package com.seldevia.ci;

import com.seldevia.fc.client.IDfRelation;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * The assignment of a document (the child, by chronicle id) to a category (the parent).
 */
public interface ICategoryAssign extends IDfRelation
{
    IDfId getCategoryId() throws DfException;
    void setCategoryId(IDfId oId) throws DfException;
    IDfId getChronicleId() throws DfException;
    void setChronicleId(IDfId oId) throws DfException;
    IDfId getDocumentId() throws DfException;
    void setDocumentId(IDfId oId) throws DfException;
    /**
     * Status and modifier each keep a previous value beside the current one in separate accessors,
     * so both the earlier and the present state of the assignment can be read.
     */
    String getAssignStatus() throws DfException;
    void setAssignStatus(String status) throws DfException;
    String getPrevAssignStatus() throws DfException;
    void setPrevAssignStatus(String status) throws DfException;
    String getAssignType() throws DfException;
    void setAssignType(String type) throws DfException;
    int getRelevance() throws DfException;
    void setRelevance(int iNum) throws DfException;
    String getModifier() throws DfException;
    void setModifier(String modifier) throws DfException;
    String getPrevModifier() throws DfException;
    void setPrevModifier(String modifier) throws DfException;
    IDfId getRunId() throws DfException;
    void setRunId(IDfId oId) throws DfException;
    boolean getActiveAssignment() throws DfException;
    void setActiveAssignment(boolean fIsSet) throws DfException;
}
