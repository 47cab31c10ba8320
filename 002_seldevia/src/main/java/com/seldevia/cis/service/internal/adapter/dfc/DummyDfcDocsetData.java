package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentIteratorObjectFactory;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.DummyContentIterator;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * An implementation of the DocSet interface that can simulate
 * error conditions in certain iterators.
 */
public class DummyDfcDocsetData extends DfcDocsetData
{
	/**
	 * Kept so that the rate is read from the factory at each getDocHandles call rather than fixed
	 * at construction.
	 */
	private final	DummyDfcContentFactory m_factory;

	/**
	 * Creates a dummy docset; called by
	 * {@link DummyDfcContentFactory#createDocSetExecutionById(com.seldevia.cis.service.internal.content.ContentId, ContentSession)}
	 * and when iterating over all docsets.
	 *
	 * @param docsetId  a concrete implementation of an object uniquely
	 *                     identifying this docset in the repository.
	 * @param dfcContentFactory  Parent factory object.
	 * @param cisProperties The service properties.
	 */
	public DummyDfcDocsetData(
			final DfcContentId docsetId,
			final DummyDfcContentFactory dfcContentFactory,
            final CISProperties cisProperties)
    {
    	super(docsetId, dfcContentFactory, cisProperties);
    	m_factory = dfcContentFactory;
	}

	/* (non-Javadoc)
	 * @see com.seldevia.cis.service.internal.adapter.dfc.DfcDocsetData#getDocHandles(com.seldevia.cis.service.internal.content.ContentSession)
	 */
	public ContentIterator<DocHandle> getDocHandles(ContentSession session) throws ContentException
	{
		// The wrapper gets the rate set on the factory at this moment.
		double rate = m_factory.getDocHandleIteratorRate();
		ContentIterator<DocHandle> iterator = super.getDocHandles(session);
		// The normal document iterator is wrapped, not replaced, so the real documents are still
		// the source.
		return new DummyContentIterator<DocHandle>(iterator, rate);
	}

	/**
	 * Builds a DummyDocSetExecution list from all the docsets definitions found
	 * in the docbase.
	 *
	 * @param session the session with which to execute the query
	 * @param dfcContentFactory an DfcContentFactory used to return instances
	 *         of the DocSet interface.
	 * @param properties The service properties.
	 *
	 * @return an iterator over all the docset objects found in the docbase
	 *  @throws ContentException
	 */
	static ContentIterator<DocSetExecution> getAllDummyDocsets(ContentSession session,
			final DummyDfcContentFactory dfcContentFactory,
			final CISProperties properties)
	throws ContentException
	{
		// Execute the query.
		IDfSession sess = DfcContentSession.extractIDfSession(session);
    	try {
    		// Docsets are taken from the contents of this fixed folder path. Only r_object_id is
    		// fetched.
    		IDfFolder docsetFolder = sess.getFolderByPath("/System/Applications/CI/DocumentSets");
    		final IDfCollection docsetIds = docsetFolder.getContents("r_object_id");

			// Each row becomes a new DummyDfcDocsetData sharing the same factory and properties.
			return new DfcIterator<DocSetExecution>(
					docsetIds,
					new ContentIteratorObjectFactory<DocSetExecution>()
					{
						public DocSetExecution createIteratedObject(final Map<String, String> attributeValues)
						{
							final String id = attributeValues.get("r_object_id");
							final DfcContentId contentId = dfcContentFactory.createContentId(id);
							return new DummyDfcDocsetData(contentId, dfcContentFactory, properties);
						}

						public Collection<String> getRequiredAttributes() {
							// Must list every attribute read in createIteratedObject; r_object_id
							// is the only one used.
							return Collections.singleton("r_object_id");
						}
					});
    	} catch (DfException dfe) {
    		// Repository errors from the folder lookup or listing surface as ContentException.
    		throw new ContentException(dfe);
		}
	}
}
