/*
 * Reacts to annotated docset objects by preparing them for full-text reindexing. When the object's
 * repository matches the storage repository, it attaches the annotation aspect if that aspect is
 * absent and queues the object to the full-text index user. Objects of the JAR type are only
 * logged. It asks for neither previous nor new annotations and ignores docset refresh reports.
 */
package com.seldevia.cis.service.listening.xplore;

import com.seldevia.cis.service.listening.AnnotationSet;
import com.seldevia.cis.service.listening.DfcAnnotationListener;
import com.seldevia.cis.service.listening.DfcAnnotationStorageInfo;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.client.DfAspectOperationException;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.aspect.IDfAspects;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfList;

import java.util.Date;

public class XPloreIndexerAnnotationListener implements DfcAnnotationListener 
{
	/**
	 * Type name, used to test if the object is a JAR, in which case we shouldn't attach any aspect and re-queue it.
	 */
	private static final String DM_JAR_TYPE_NAME="dmc_jar";

	public XPloreIndexerAnnotationListener()
	{
	}
	
	/**
	 * Returns false, as does needsNewAnnotations, because documentAnnotated never reads the
	 * annotation set.
	 */
	@Override
	public boolean needsPreviousAnnotations()
	{
		return false;
	}

	@Override
	public boolean needsNewAnnotations()
	{
		return false;
	}
	@Override
	public void reportDocsetRefreshed(String p_docsetName)
	{
		//Nothing
	}
	@Override
	public void documentAnnotated(IDfSysObject p_docsetObject,
			AnnotationSet p_annotationsSet,
			DfcAnnotationStorageInfo p_storageInfo)
			throws DfException 
	{
		// The repository is resolved from the object id, so objects from any other repository are
		// skipped entirely.
		String docRepositoryName = DfClient.getLocalClient().getDocbaseNameFromId(p_docsetObject.getObjectId());
		if (docRepositoryName.equals(p_storageInfo.getRepositoryName()))
		{
			if (p_docsetObject.isInstanceOf(DM_JAR_TYPE_NAME)){
				Logger.logInfo(this,"Prevent to attach aspect on blacklisted objects such as: "+p_docsetObject.getObjectName());
			}else{
				// Queueing follows even when the aspect was already attached or the object is
				// checked out, because attachAspect only logs in those cases.
				attachAspect(p_docsetObject);
				
				//We queue the object for the Fulltext Index User (fulltext index time !)
				p_docsetObject.queue("dm_fulltext_index_user", "FT re-index", 0, false, new DfTime(new Date()), "");
			}
		}
	}

	private void attachAspect(IDfSysObject p_docsetObject) throws DfException 
	{
		try{						
			IDfAspects aspects = (IDfAspects)p_docsetObject;

			IDfList list = aspects.getAspects(); 

			boolean annotationAspectIsAlreadyAttached = false;
			for (int i = 0; i < list.getCount(); i++) 
			{ 
				if("cis_annotation_aspect".equals(list.getString(i)))
				{ 
					annotationAspectIsAlreadyAttached = true;
				}
			}

			if (!annotationAspectIsAlreadyAttached)
			{
				// A checked-out object gets only a warning: nothing is saved and no exception is
				// raised.
				if (!p_docsetObject.isCheckedOut())
				{
					aspects.attachAspect("cis_annotation_aspect", null);
					p_docsetObject.save();
				} else
				{
					Logger.logWarn(this,
							"Object " + p_docsetObject.getObjectId() + " is locked. Cannot attach annotation aspect.");
				}   
			}
		}catch(DfAspectOperationException aoe)
		{
			//Log that the aspect might not be installed on the docbase
			Logger.logError(this,"Exception attaching aspect. Check the aspect is installed on your docbase.");
			// Rethrown after logging, so the caller sees the failure and the queue call in
			// documentAnnotated is not reached.
			throw aoe; 
		}
	}

}
