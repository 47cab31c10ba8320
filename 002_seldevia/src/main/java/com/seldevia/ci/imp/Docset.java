/*
 * Persists a document set as a repository object: its query text is stored as content and its
 * qualifiers in the repeating qualifiers attribute. The query is cached in mstrQuery and read
 * lazily from content, and mfQueryInitialized decides whether content is consulted at all. init
 * sets that flag for existing objects, and setQuery or setQueryFromFile set it for new ones. save
 * links a new docset to a fixed folder, gives it an empty "none" query if none was set, rejects
 * duplicate names and then deletes any temporary query file. Destroying a docset first destroys
 * its dm_docset_run objects.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.CiException;
import com.seldevia.ci.CiRes;
import com.seldevia.ci.IDocset;
import com.seldevia.ci.IQualifier;
import com.seldevia.ci.IQualifierSet;
import com.seldevia.ci.QualifierException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.client.DfDocument;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Docset implementation
 */
public class Docset extends DfDocument implements IDocset
{
    
    // ///////////////////////////////////////////////////
    // IModule support methods
    // ///////////////////////////////////////////////////

    public static final String QUERY_CONTENT_TYPE = "crtext";
    public static final String VERSION = "7.0.0.0";
    public static final String COPYRIGHT = "Copyright (c) 1998-2012 EMC Corporation. All Rights Reserved.";
    public static final String FEATURE_LIST = "bulk_load,subclassing";

    public String getVersion()
    {
        return VERSION;
    }

    public String getVendorString()
    {
        return COPYRIGHT;
    }

    public boolean isCompatible(String s)
    {
        // Needs an exact match with VERSION; a null argument throws NullPointerException.
        return s.equals(VERSION);
    }

    public boolean supportsFeature(String s)
    {
        boolean retValue = true;
        // Splits FEATURE_LIST on commas and checks for an exact entry, so "subclassing" is
        // supported but "bulk" or "Bulk_Load" is not.
        retValue = Arrays.asList(FEATURE_LIST.split(",")).contains(s);
        return retValue;
    }

    // ///////////////////////////////////////////////////
    // Methods in the IDocSet interface
    // ///////////////////////////////////////////////////
    public IDfId getLastRunId() throws DfException
    {
        return getId("last_run_id");
    }

    public void setLastRunId(IDfId oRunId) throws DfException
    {
        setId("last_run_id", oRunId);
    }

    public String getDescription() throws DfException
    {
        return getString("description");
    }

    public void setDescription(String str) throws DfException {
        setString("description", str);
    }

    public IQualifierSet getQualifiers() throws DfException
    {
        // Builds a new QualifierSet on every call by parsing each repeating value in index order;
        // with no values the set is empty.
        int iCount = getValueCount("qualifiers");
        IQualifierSet oQualifierSet = new QualifierSet();

        String strQualifier;
        IQualifier oQualifier;
        for (int i = 0; i < iCount; i++) {
            strQualifier = getRepeatingString("qualifiers", i);

            oQualifier = new Qualifier(strQualifier);

            oQualifierSet.addQualifier(oQualifier);
        }

        return oQualifierSet;
    }

    public void setQualifiers(IQualifierSet oQualifiers) throws DfException
    {
        Vector oQualifierVector;
        try {
            oQualifierVector = oQualifiers.getQualifiers();
        } catch (QualifierException e) {
            // QualifierException is rethrown as DfException with the same message and the original
            // as cause, to match this method's declared exception.
            throw new DfException(e.getMessage(), e);
        }
        int iCount = oQualifierVector.size();

        IQualifier oQualifier;
        // Clearing first makes the stored list match the given set exactly; without it, old values
        // beyond the new count would remain.
        removeAll("qualifiers");
        for (int i = 0; i < iCount; i++) {
            oQualifier = (IQualifier)oQualifierVector.elementAt(i);
            setRepeatingString("qualifiers", i, oQualifier.getAsString());
        }
    }

    public boolean getQueueBound() throws DfException
    {
        return getBoolean("queue_bound");
    }

    public void setQueueBound(boolean fBound) throws DfException
    {
        setBoolean("queue_bound", fBound);
    }

    public String getQueryType() throws DfException
    {
        return getString("query_type");
    }

    public String getQuery() throws DfException
    {
        // Returns "" before any query is known or when the type is "none", so content is never
        // read in those cases.
        if (!mfQueryInitialized || getQueryType().equals("none"))
            return "";

        if ((mstrQuery == null) || (mstrQuery.length() == 0)) {
            // Content is read only while the cache is empty. The stream's available count is taken
            // as the whole length, and the bytes are decoded with the platform default charset.
            ByteArrayInputStream oStream = getContent();
            int i = oStream.available();
            if (i > 0) {
                byte oBytes[] = new byte[i];
                oStream.read(oBytes, 0, i);

                // On read, only "dql" text is trimmed by normalizeQuery; other types keep the
                // stored text as is.
                if (getQueryType().equals("dql"))
                    mstrQuery = normalizeQuery(new String(oBytes));
                else
                    mstrQuery = new String(oBytes);

                mfQueryInitialized = true;
            }
        }

        // If content was empty nothing is cached, and the current mstrQuery is returned; it is
        // null after setQueryFromFile.
        return mstrQuery;
    }

    private String normalizeQuery(String strQuery) {
        // Searches case-insensitively for the first "from" and drops everything before it, so
        // "select r_object_id from dm_document" becomes "from dm_document". Text without "from",
        // or starting with it, comes back unchanged.
        int iStart = strQuery.toLowerCase().indexOf("from");
        if (iStart >= 0) {
            if (iStart > 0)
                strQuery = strQuery.substring(iStart);
        }
        return strQuery;
    }

    public void setQuery(String strQuery, String strQueryType) throws DfException {
        setString("query_type", strQueryType);

        // Unlike getQuery, this normalizes every query type, and the normalized text is both
        // cached and written as content.
        mstrQuery = normalizeQuery(strQuery);
        mfQueryInitialized = true;

        // The content type is set before setContent so the stored bytes are typed as crtext;
        // full-text indexing is then turned off for this object.
        setContentType(QUERY_CONTENT_TYPE);
        byte[] bytes = mstrQuery.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bytes, 0, bytes.length);
        setContent(out);

        setFullText(false);
    }


    public void setQueryFromFile(String strQueryFileName, String strQueryType) throws DfException {
        setString("query_type", strQueryType);

        setContentType(QUERY_CONTENT_TYPE);
        setFile(strQueryFileName);
        
        mstrQuery = null; // the cache is no longer usable, it has to be read again
        // remember the file name in order to delete it after the object is saved
        mstrTmpFile = strQueryFileName;
        
        // Setting the flag lets the next getQuery read the new content instead of returning "".
        mfQueryInitialized = true;
        setFullText(false);
    }

    public void save() throws DfException {
        
        boolean fIsNew = this.isNew();
        
        if (fIsNew) {
            // A new docset is attached to this fixed folder through super.link, because this
            // class's own link override does nothing.
            String strLinkDir = "/System/Applications/CI/DocumentSets";
            super.link(strLinkDir);
            // A docset saved without a query gets an empty query of type "none", so it is stored
            // with crtext content.
            if (!mfQueryInitialized)
                setQuery("", "none");
        }

        // Validation runs before super.save, so a duplicate name aborts the save with nothing
        // written.
        validate();
        super.save();
        
        // after the object is save, the temporary file can be deleted
        if (mstrTmpFile != null) {
            File oFile = new File(mstrTmpFile);
            // A failed delete is only logged, and the path is cleared either way so a later save
            // does not retry. If super.save throws, this block is skipped and the file is kept.
            if (oFile.exists() && !oFile.delete())
                Logger.logError(this, "Cannot delete file " + oFile.getAbsolutePath());
            mstrTmpFile = null;
        }
    }


    /**
     * Override destroy in order to destroy the associated docset runs before
     * calling super()
     */
    public void destroy() throws DfException {
        
        // Runs are looked up by this version's object id and destroyed before the docset itself.
        String docsetId = getObjectId().getId();
        
        destroyDocset_runs(docsetId);

		super.destroy();
    }    
    
    /**
     * Override destroyAllVersions in order to destroy the docset runs of every
     * docset version before calling super()
     */
    public void destroyAllVersions() throws DfException {
        // Get the versions of the docset from the docbase
        IDfCollection oDocsisetsVersionsCollection = this.getVersions(null);
        try {

            // Loop over the versions of the docsets
            while (oDocsisetsVersionsCollection.next()) {

                // Runs are removed for each version's id before super.destroyAllVersions, and the
                // finally block closes the collection even when a destroy throws.
                String strIdDocset = oDocsisetsVersionsCollection.getString("r_object_id");
                destroyDocset_runs(strIdDocset);
            }

            super.destroyAllVersions();

        } finally {
            // Release the collection
            oDocsisetsVersionsCollection.close();
        }
    }
    
    

    protected void init() throws DfException {
        super.init();
        if (this.isNew()) {
            // New objects start with type "none", so getQuery returns "" until a query is set.
            setString("query_type", "none");
        } else {
			// to prevent loss of query during save of the object, we explicitely
			// mark this object as initialized
			mfQueryInitialized = true;        	
        }

    }

    /**
     * Returns new qualifier set
     */
    public IQualifierSet newQualifierSet() throws DfException
    {
        return new QualifierSet();
    }

    /**
     * Redefines link() to prevent putting a docset into folders.
     */
    public void link(String strTaxonomyId) throws DfException
    {}

    /**
     * Redefines unlink() to prevent putting a docset into folders.
     */
    public void unlink(String strTaxonomyId) throws DfException
    {}


    public void validate() throws DfException
    {
        // A name clash is raised as CiException 10034, with the duplicate name in the message.
        if (!checkIsValidName()) {
            throw new CiException(
                10034,
                CiRes.getString(
                    "CI.Error.DuplicateObjectName",
                    getObjectName()));
        }
    }

    
    /**
     * Checks that no other docset has the same object name.
     * @return true object name can be used
     * @throws DfException
     */
    private boolean checkIsValidName()
            throws DfException {
        boolean fIsValid = true;
        String strName = this.getObjectName();

        // The name is quoted with DfUtil.toQuotedString before it is placed in the qualification.
        String strQuery = "dm_docset where object_name = " + DfUtil.toQuotedString(strName);
        IDfSysObject oObj = (IDfSysObject)this.getSession().getObjectByQualification(strQuery);
        if (oObj != null) {
            IDfId oFoundId = oObj.getObjectId();
            IDfId oThisId = this.getObjectId();
            // A match carrying this object's own id means the docset is being saved again under
            // its own name, which is allowed. Any other id makes the name invalid, so a new docset
            // is rejected whenever one with that name exists.
            if (!oFoundId.equals(oThisId)) {
                fIsValid = false;
            }
        }

        return fIsValid;
    }

    // //////////////////////////////////////////
    // private
    // //////////////////////////////////////////

    private void destroyDocset_runs(String docsetId) throws DfException  {

		int count = 0;
		
		//Get the associated dm_docset_runs and deleted also
		String strQuery = "select *,r_aspect_name,i_is_reference,i_is_replica,i_vstamp from dm_docset_run where docset_id='"+docsetId+"'";
		// Each returned dm_docset_run whose docset_id equals the given id is destroyed and
		// counted; null elements are skipped.
		IDfEnumeration listOfdocsetRunToDelete = this.getSession().getObjectsByQuery(strQuery,null);
		while (listOfdocsetRunToDelete.hasMoreElements())
		{
			IDfSysObject docSetRunToDelete = (IDfSysObject) listOfdocsetRunToDelete.nextElement();
			if (docSetRunToDelete!=null)
			{
				docSetRunToDelete.destroy();
				count++;
			}
		}
		// Exactly one run is the expected case; zero or several only produce a warning and do not
		// stop the destroy.
		if (count!=1)
		{
			Logger.logWarn(this, "Deleting " + count + "dm_docset_run for the docset id=" + docsetId);
		}
    }

    /**
     * Cached query text; null or empty means getQuery must read content.
     */
    private String mstrQuery = null;
    /**
     * Path of the file given to setQueryFromFile, deleted after the next successful save.
     */
    private String mstrTmpFile = null;

    /**
     * False only for a new docset with no query yet; it decides whether getQuery consults content
     * at all.
     */
    private boolean mfQueryInitialized = false;
}
