package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper over document info that can be used in the DfcCategoryAssignmentManager. 
 *
 */
class DfcDocumentToAssign {

    /** Document name; used for logging. */
	private final String    m_docName; 
	
	/** Document ID; used during the actual category assignment. */
    private final IDfId        m_docId; 

	/** Document chronicle ID */
    private final IDfId        m_docChronicleId; 

    /** Document object; used internally in the category assignment manager. */
    private IDfSysObject    m_doc; 

	/**
	 * Stores the attributes values.
	 * This values could be compared to prevent pointless updates.
	 * A mapping from attribute name to attribute values.
	 * If the attribute is single-valued, a collection with one single element is allowed.  
	 */
	private Map<String, Collection<Object>> m_cachedAttributesValues;

    
	/**
	 * @param docHandle doc data
	 * @throws ContentException
	 */
	DfcDocumentToAssign(DfcDocHandle docHandle) throws ContentException {
		// The document object and the attribute map below are filled lazily, without
		// synchronization.
		m_docName = docHandle.getName();
		m_docId = docHandle.getId().getIDfId();
		m_docChronicleId = docHandle.getChronicleId();
	}


	public String getDocName()
    {
		return m_docName;
	}
	
	
	public IDfId getDocId() {
		return m_docId;
	}

	
	public IDfId getDocChronicleId() {
		return m_docChronicleId;
	}

	
	/**
	 * @return doc object, fetched once and then cached
	 * @throws ContentException
	 */
	public IDfSysObject getDoc(DfcContentSession session) throws ContentException {
		return getDoc(session, false);
	}


	/**
	 * @param forceGetObject if true, force a re-fetching of the document object
	 * @return doc object
	 * @throws ContentException
	 */
	public IDfSysObject getDoc(DfcContentSession session, boolean forceGetObject) throws ContentException {
		// The object is fetched once and reused until forceGetObject is set. A failed fetch clears
		// the cache so the next call retries rather than returning the old object.
		if (forceGetObject || (m_doc==null)) {
			try {
				m_doc = (IDfSysObject) session.getIDfSession().getObject(m_docId);
			} catch (DfException e) {
				m_doc = null;
				throw new ContentException(e);
			}
		}
		return m_doc;
	}


	public Map<String, Collection<Object>> getCachedAttributesValues() {

		// Created on first access. The same mutable map is returned every time, and callers fill
		// it.
		if (m_cachedAttributesValues == null) {
			m_cachedAttributesValues = new HashMap<String, Collection<Object>>();
		}

		return m_cachedAttributesValues;
	}

}
