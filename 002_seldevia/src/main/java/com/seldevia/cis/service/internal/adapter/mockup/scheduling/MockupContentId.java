package com.seldevia.cis.service.internal.adapter.mockup.scheduling;

import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.DocSetExecution;

/**
 * A mockup content id that just store internally a simple unique string
 * identifier.
 */
public class MockupContentId implements ContentId {

	public MockupContentId(String id, DocSetExecution docSetExecution) {
		m_id = id;
		m_docSetExecution = docSetExecution;
	}

	/**
	 * Compare with another MockupContentId
	 * 
	 * @param pObj
	 *            the MockupContentId to compare to
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object pObj) {
		// Only another MockupContentId can be equal; any other ContentId implementation compares
		// unequal even with the same string.
		if (!(pObj instanceof MockupContentId)) {
			return false;
		}
		// Equality uses the string id alone and ignores the docset execution, so equal strings
		// from different executions are equal ids.
		return m_id.equals(((MockupContentId) pObj).m_id);
	}

	/**
	 * Return a hash code for this id
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Hashes the same single field that equals compares, which keeps the two consistent.
		return m_id.hashCode();
	}

	/**
	 * Convert to string for display purpose
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return m_id;
	}

	/**
	 * Return the docset execution instance
	 * 
	 * @return the docset execution instance
	 */
	public DocSetExecution getDocSetExecution() {
		return m_docSetExecution;
	}

	private final String m_id;
	private final DocSetExecution m_docSetExecution;

}
