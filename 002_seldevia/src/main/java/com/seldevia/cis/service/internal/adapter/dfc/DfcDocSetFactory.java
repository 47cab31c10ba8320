/*
 * Declares how a DfcContentId becomes either a doc-set execution bound to a given content session
 * or a doc handle built from a doc-set configuration.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;

interface DfcDocSetFactory
{
	DocSetExecution createDocSetExecutionById(DfcContentId contentId, ContentSession session) throws ContentException;
	DocHandle createDocHandle(DfcContentId contentId, DocsetConfiguration config) throws ContentException;
}
