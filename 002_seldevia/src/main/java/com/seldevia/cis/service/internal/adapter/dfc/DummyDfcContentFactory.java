package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;

/**
 * An extension of the DFC content factory that allows to create
 * docsets with simulated error conditions.
 */
public class DummyDfcContentFactory extends DfcContentFactory
{

	/**
	 * Kept so that every dummy docset is built with the properties this factory was created with.
	 */
	private final CISProperties m_properties;

	/**
	 * Defaults to 0.0 until set. Each getDocHandles call copies the current value, so a change
	 * affects only iterators created afterwards.
	 */
	private double m_docHandleRate;

	/**
	 * @param cisProperties The properties for the server.
	 * @throws ConfigurationException
	 * @throws ContentException
	 */
	public DummyDfcContentFactory(final CISProperties cisProperties)
	throws ConfigurationException, ContentException
	{
		super(cisProperties);
		m_properties = cisProperties;
	}

	/**
	 * Sets the error rate for the document iterator.
	 * @param rate The error rate.
	 */
	public void setDocHandleIteratorRate(double rate)
	{
		m_docHandleRate = rate;
	}

	/**
	 * Returns the error rate for the document iterator.
	 * @return The error rate.
	 */
	public double getDocHandleIteratorRate()
	{
		return m_docHandleRate;
	}

	/* (non-Javadoc)
	 * @see com.seldevia.cis.service.internal.adapter.dfc.DfcContentFactory#getAllDocsets(com.seldevia.cis.service.internal.content.ContentSession)
	 */
	public ContentIterator<DocSetExecution> getAllDocsets(ContentSession session)
			throws ContentException
	{
		// Every docset is returned as a DummyDfcDocsetData, so the error rate applies to all of
		// them.
		return DummyDfcDocsetData.getAllDummyDocsets(session, this, m_properties);
	}
	@Override
	public DocSetExecution createDocSetExecutionById(final ContentId docSetId, ContentSession session)
			throws ContentException
	{
		// The id must be a DfcContentId; any other ContentId fails this cast with a
		// ClassCastException.
		final DfcContentId dfcContentId = (DfcContentId) docSetId;
		return new DummyDfcDocsetData(dfcContentId, this, m_properties);
	}
}
