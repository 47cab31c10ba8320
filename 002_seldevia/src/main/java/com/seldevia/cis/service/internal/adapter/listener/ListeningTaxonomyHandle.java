/*
 * Wraps a TaxonomyHandle and forwards every call, telling a ContentListener each time a snapshot
 * write returns normally. Reading, validating and deleting snapshots send no event.
 */
package com.seldevia.cis.service.internal.adapter.listener;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

import java.io.InputStream;

/**
 * Acts as a listener for taxonomies. If someone writes into the snapshot
 * of this taxonomy, the associated listener will be notified through the
 * ContentListener interface.
 */
class ListeningTaxonomyHandle implements TaxonomyHandle
{
	private final TaxonomyHandle m_handle;
	private final ContentListener m_listener;

	/**
	 * Both arguments must be non-null; only asserts check this.
	 */
	ListeningTaxonomyHandle(TaxonomyHandle handle, ContentListener listener)
	{
		assert handle != null;
		assert listener != null;
		m_handle = handle;
		m_listener = listener;
	}

	public ContentId getId()
	{
		return m_handle.getId();
	}

	public TaxonomyReference getReference()
	{
		return m_handle.getReference();
	}

	public ExecutionMode getExecutionMode()
	{
		return m_handle.getExecutionMode();
	}

	public String getHandleName(ContentSession session) throws ContentException
	{
		return m_handle.getHandleName(session);
	}

	public void writeTaxonomySnapshot(ContentSession session) throws ContentException
	{
		// Write first, then notify. A ContentException from the write skips the notification, so a
		// waiter such as ContentWaiter keeps waiting, up to its 60000 ms timeout. The listener
		// receives the wrapper itself, not the inner handle.
		m_handle.writeTaxonomySnapshot(session);
		m_listener.taxoSynchroComplete(this);
	}

	public InputStream readTaxonomySnapshot(ContentSession session) throws ContentException
	{
		return m_handle.readTaxonomySnapshot(session);
	}

	public boolean checkValidity(ContentSession session)
	{
		return m_handle.checkValidity(session);
	}

	public void deleteTaxonomySnapshot(ContentSession session) throws ContentException
	{
		m_handle.deleteTaxonomySnapshot(session);
	}
}
