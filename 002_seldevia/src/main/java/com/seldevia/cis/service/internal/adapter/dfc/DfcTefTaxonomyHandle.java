package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.client.DfObjectNotFoundException;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.InputStream;

/**
 * A taxonomy handle for a DFC taxonomy.
 * 
 */

/* package */class DfcTefTaxonomyHandle extends DfcTaxonomyHandle
{

	DfcTefTaxonomyHandle(ContentId taxonomyId, ExecutionMode executionMode)
	{
		super(taxonomyId, executionMode);
	}

	/**
	 * Returns the object name with a trailing ".xml" removed. A name without that suffix is
	 * returned as it is rather than raising an error.
	 */
	public String getHandleName(ContentSession session) throws ContentException
	{
		IDfSession dfcSession = DfcContentSession.extractIDfSession(session);
		try
		{
			// Name of the taxonomy must be name of the object minus ".xml"
			IDfId id = DfcContentId.extractIDfId(getId());
			IDfSysObject object = (IDfSysObject) dfcSession.getObject(id);
			final String name = object.getObjectName();
			if (!name.endsWith(".xml")) // Not expected.
				return name;  // To be on the safe side, do not throw an exception.
			// Cuts off the 4 characters of ".xml"; for example "Products.xml" (12 chars) becomes
			// "Products".
			return (name.substring(0, name.length() - 4));
		} catch (DfException e)
		{
			throw new ContentException(e);
		}
	}

	/**
	 * Deliberately empty; there is no local snapshot to write.
	 */
	public void writeTaxonomySnapshot(ContentSession session) throws ContentException
	{
		// No action for a DFC taxonomy, since it is not downloaded, it is already stored as a content object in the docbase.
	}

    @Override
    public InputStream readTaxonomySnapshot(ContentSession session)
            throws ContentException
    {
        IDfId taxoId= DfcContentId.extractIDfId(getId());
        IDfSession dfcSession= DfcContentSession.extractIDfSession(session);

        try
        {
                IDfSysObject object= (IDfSysObject) dfcSession.getObject(taxoId);
                return(object.getContent());
                //TODO - check Content stream validity starting NOT from the first byte.
                // otherwise inputstream may not deliver bytes at all
        }
        catch(DfException e)
        {
            throw new ContentException(e);
        }
    }

	/**
	 * A missing object means invalid, but any other repository error means valid, so a failed
	 * check alone never marks the taxonomy invalid.
	 */
	public boolean checkValidity(ContentSession session)
	{
        try
        {
        // See if the TEF object exists.
        IDfSession dfcSession= DfcContentSession.extractIDfSession(session);
        IDfPersistentObject obj=
            dfcSession.getObject(DfcContentId.extractIDfId(getId()));

        return(obj==null ? false : true);
        }
        catch(DfObjectNotFoundException e)
        {
            // This catch must stay before the general DfException catch so that a missing object
            // is reported as invalid.
            if (Logger.isWarnEnabled(this)) Logger.logWarn(this, "TEF [" + getId() + "] does not exist in the docbase");
            return(false);
        }
        catch(DfException e)
        {
            if (Logger.isWarnEnabled(this)) Logger.logWarn(this, "Connection error with the repository while checking the validity of the TEF [" + getId() + "]");
            // The check could not be completed, so the taxonomy is kept as valid.
            return(true);
        }
    }

	public void deleteTaxonomySnapshot(ContentSession session) throws ContentException {
		// Always fails; this handle never deletes its repository object.
		throw new ContentException("Forbidden to delete TEF");
	}
}
