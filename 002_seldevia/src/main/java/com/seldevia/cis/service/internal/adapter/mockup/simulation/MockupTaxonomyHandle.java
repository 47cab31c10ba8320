/*
 * Wraps a real taxonomy handle and forwards every call to it, adding one thing: after a snapshot
 * has been written, the optional listener is told which taxonomy was synchronized.
 */
package com.seldevia.cis.service.internal.adapter.mockup.simulation;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;

import java.io.Reader;

public class MockupTaxonomyHandle implements TaxonomyHandle {
	private final TaxonomyHandle m_taxonomyHandle;
	private final TaxoSynchroListener m_taxoSynchroListener;


	public MockupTaxonomyHandle(TaxonomyHandle taxonomyHandle, TaxoSynchroListener taxoSynchroListener) {
		m_taxonomyHandle = taxonomyHandle;
		m_taxoSynchroListener = taxoSynchroListener;
	}

	public ContentId getId() {
		return m_taxonomyHandle.getId();
	}

	public ExecutionMode getExecutionMode() {
		return m_taxonomyHandle.getExecutionMode();
	}

	public void writeTaxonomySnapshot(ContentSession session) throws ContentException {
		m_taxonomyHandle.writeTaxonomySnapshot(session);

		if (m_taxoSynchroListener != null) {
			// Runs only after the write returns; if writeTaxonomySnapshot throws, the exception
			// propagates and no event is sent. The id comes from the wrapped handle, the same
			// value getId returns.
			m_taxoSynchroListener.taxoSynchroComplete(m_taxonomyHandle.getId());
		}

	}

	public Reader readTaxonomySnapshot() throws ContentException {
		return m_taxonomyHandle.readTaxonomySnapshot();
	}

	public boolean checkValidity(ContentSession session) {
		return m_taxonomyHandle.checkValidity(session);
	}

	public void deleteTaxonomySnapshot() throws ContentException {
		m_taxonomyHandle.deleteTaxonomySnapshot();
	}
}
