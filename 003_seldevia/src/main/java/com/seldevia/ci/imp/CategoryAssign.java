/*
 * Represents one category assignment as a stored relation object, with the category id held in
 * parent_id, the chronicle id in child_id, and the document id, statuses, type, relevance,
 * modifiers, run id and active flag in attributes of their own. Every getter and setter reads or
 * writes exactly one attribute. Version and feature queries answer from the constants. init()
 * gives only newly created objects their relation defaults.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.ICategoryAssign;
import com.seldevia.fc.client.DfRelation;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.util.Arrays;

/**
 * Category assign class
 *
 */
public class CategoryAssign extends DfRelation implements ICategoryAssign
{
    /** Class version */
    public static final String VERSION = "1.0";

    /** Vendor string */
    public static final String COPYRIGHT =
      "Copyright (c) 1998-2007 Sample Vendor Ltd. " +
      "All Rights Reserved.";

    /** Feature list */
    public static final String FEATURE_LIST = "bulk_load,subclassing";

    /**
     * Constructor
     *
     * @throws   DfException    general error
     */
    public CategoryAssign() throws DfException
    {
    }

    /**
     * {@inheritDoc}
     */
    public String getVersion()
    {
        return VERSION;
    }

    /**
     * {@inheritDoc}
     */
    public String getVendorString()
    {
        return COPYRIGHT;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCompatible(String version)
    {
        // The match is exact, so "1.0" is compatible and "1.0.0" or "1.0 " are not; version must
        // be non-null, because equals is called on it.
        if (version.equals(VERSION))
        {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsFeature(String feature)
    {
        // The list splits into "bulk_load" and "subclassing", and lookup is exact and
        // case-sensitive, so "bulk_load" gives true while "Bulk_Load" or the whole list string
        // gives false.
        if (!Arrays.asList(FEATURE_LIST.split(",")).contains(feature))
        {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected void init() throws DfException
    {
        // The base initialisation runs first for every object, whether it is new or loaded.
        super.init();

        // Objects loaded from the repository return here, so their stored relation name and link
        // flag are never overwritten.
        if (!isNew())  // nothing to do
        {
            return;
        }

        // A new assignment starts as a non-permanent link under the fixed relation name below.
        setBoolean("permanent_link", false);
        setString("relation_name", "dm_category_assign");
    }

    /**
     * {@inheritDoc}
     */
    public IDfId getCategoryId() throws DfException
    {
        // The category is stored in the relation's parent_id slot, so getCategoryId and
        // setCategoryId share that one attribute.
        return getId("parent_id");
    }

    /**
     * {@inheritDoc}
     */
    public void setCategoryId(IDfId oId) throws DfException
    {
        setId("parent_id", oId);
    }

    /**
     * {@inheritDoc}
     */
    public IDfId getChronicleId() throws DfException
    {
        // The chronicle id lives in child_id, while the document id is kept apart in document_id.
        return getId("child_id");
    }

    /**
     * {@inheritDoc}
     */
    public void setChronicleId(IDfId oId) throws DfException
    {
        setId("child_id", oId);
    }

    /**
     * {@inheritDoc}
     */
    public IDfId getDocumentId() throws DfException
    {
        return getId("document_id");
    }

    /**
     * {@inheritDoc}
     */
    public void setDocumentId(IDfId oId) throws DfException
    {
        setId("document_id", oId);
    }

    /**
     * {@inheritDoc}
     */
    public String getAssignStatus() throws DfException
    {
        return getString("assign_status");
    }

    /**
     * {@inheritDoc}
     */
    public void setAssignStatus(String status) throws DfException
    {
        // Only assign_status is written here; prev_assign_status keeps its old value until
        // setPrevAssignStatus is called.
        setString("assign_status", status);
    }

    /**
     * {@inheritDoc}
     */
    public String getPrevAssignStatus() throws DfException
    {
        return getString("prev_assign_status");
    }

    /**
     * {@inheritDoc}
     */
    public void setPrevAssignStatus(String status) throws DfException
    {
        setString("prev_assign_status", status);
    }

    /**
     * {@inheritDoc}
     */
    public String getAssignType() throws DfException
    {
        return getString("assign_type");
    }

    /**
     * {@inheritDoc}
     */
    public void setAssignType(String type) throws DfException
    {
        setString("assign_type", type);
    }

    /**
     * {@inheritDoc}
     */
    public int getRelevance() throws DfException
    {
        return getInt("relevance");
    }

    /**
     * {@inheritDoc}
     */
    public void setRelevance(int iNum) throws DfException
    {
        setInt("relevance", iNum);
    }

    /**
     * {@inheritDoc}
     */
    public String getModifier() throws DfException
    {
        return getString("modifier");
    }

    /**
     * {@inheritDoc}
     */
    public void setModifier(String modifier) throws DfException
    {
        setString("modifier", modifier);
    }

    /**
     * {@inheritDoc}
     */
    public String getPrevModifier() throws DfException
    {
        return getString("prev_modifier");
    }

    /**
     * {@inheritDoc}
     */
    public void setPrevModifier(String modifier) throws DfException
    {
        // This writes prev_modifier only, just as setModifier writes only modifier, so callers
        // move the old value across themselves.
        setString("prev_modifier", modifier);
    }

    /**
     * {@inheritDoc}
     */
    public IDfId getRunId() throws DfException
    {
        return getId("run_id");
    }

    /**
     * {@inheritDoc}
     */
    public void setRunId(IDfId oId) throws DfException
    {
        setId("run_id", oId);
    }

    /**
     * {@inheritDoc}
     */
    public boolean getActiveAssignment() throws DfException
    {
        return getBoolean("active_assignment");
    }

    /**
     * {@inheritDoc}
     */
    public void setActiveAssignment(boolean fIsSet) throws DfException
    {
        setBoolean("active_assignment", fIsSet);
    }
}
