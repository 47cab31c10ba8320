/*
 * Annotation listener variant that receives each annotated docset object from a repository,
 * together with its annotation set and storage repository info.
 */
package com.seldevia.cis.service.listening;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

public interface DfcAnnotationListener extends AnnotationListener
{
	public void documentAnnotated(IDfSysObject docsetObject,
	                              AnnotationSet annotationsSet,
	                              DfcAnnotationStorageInfo storageInfo) throws DfException;
}
