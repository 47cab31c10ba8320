/*
 * Wraps another ContentFactory so that the docset executions it hands out are observed by a
 * DocSetExecutionListener. Every method delegates to the wrapped factory. The two that yield
 * DocSetExecution objects, the by-id lookup and the all-docsets iterator, return the delegate's
 * result wrapped in a ListeningDocSetExecution bound to the shared listener. The nested iterator
 * wraps lazily, one element at a time as next() yields it. Lifecycle calls such as initialize and
 * deInitialize pass straight through, so the wrapped factory's own call order still applies.
 */
package com.seldevia.cis.service.internal.adapter.listener;

import com.seldevia.cis.service.internal.content.AttributeProcessingConfigurationFactory;
import com.seldevia.cis.service.internal.content.ContentAuthenticator;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.QueueItem;
import com.seldevia.cis.service.internal.content.UnprocessedDocLogger;
import com.seldevia.cis.service.internal.content.classification.CategoryAssignManager;
import com.seldevia.cis.service.internal.content.classification.ClassifierManager;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.content.classification.TaxonomySelection;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.content.entity.DetectedEntityConsumer;
import com.seldevia.cis.service.internal.content.metadata.ExtractedMetadataConsumer;
import com.seldevia.cis.service.internal.docstatus.StatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.server.CISServerImpl;
import com.seldevia.cis.shared.config.ConfigurationException;

import java.io.IOException;

/**
 * Both collaborators are fixed at construction and shared by every wrapper this factory creates.
 */
public class ListenerContentFactory implements ContentFactory
{
	/**
	 * Delegate that does all the real content work; this class keeps no other state besides the
	 * listener.
	 */
	private final ContentFactory m_contentFactory;
	/**
	 * Passed to every ListeningDocSetExecution, including those made by the nested iterator, so
	 * one listener sees executions from both entry points.
	 */
	private final DocSetExecutionListener m_docSetExecutionListener;

	public ListenerContentFactory(ContentFactory contentFactory, DocSetExecutionListener docSetExecutionListener)
	{
		// These checks run only when assertions are enabled; otherwise a null argument is stored
		// and fails with a NullPointerException on the first delegated call.
		assert contentFactory != null;
		assert docSetExecutionListener != null;
		m_contentFactory = contentFactory;
		m_docSetExecutionListener = docSetExecutionListener;
	}
	
	// ContentFactory delegated methods:
	
	@Override
	public void initialize(CISServerImpl server) throws ConfigurationException
	{
		// Initialization passes through unchanged, so the delegate sees the same server instance
		// it would see without the wrapper.
		m_contentFactory.initialize(server);
	}

	@Override
	public void deInitialize()
	{
		m_contentFactory.deInitialize();
	}

	@Override
	public CategoryAssignManager getCategoryAssignManager()
	{
		return m_contentFactory.getCategoryAssignManager();
	}

	@Override
	public DetectedEntityConsumer getDetectedEntityConsumer()
	{
		return m_contentFactory.getDetectedEntityConsumer();
	}

	@Override
	public ExtractedMetadataConsumer getExtractedMetadataConsumer()
	{
		return m_contentFactory.getExtractedMetadataConsumer();
	}

	@Override
	public ContentSession createSession() throws ContentException
	{
		return m_contentFactory.createSession();
	}

	@Override
	public DocSetExecution createDocSetExecutionById(ContentId docSetId, ContentSession session) throws ContentException
	{
		// The helper wraps without any condition, so callers always receive a
		// ListeningDocSetExecution around the delegate's result.
		return wrapDocSetExecutionIfNeeded(m_contentFactory.createDocSetExecutionById(docSetId, session));
	}

	@Override
	public ContentIterator<DocSetExecution> getAllDocsets(ContentSession session) throws ContentException
	{
		// Wrapping the iterator instead of draining it keeps the listing lazy: each execution is
		// wrapped only when the caller reaches it.
		return wrapDocSetExecutionIteratorIfNeeded(m_contentFactory.getAllDocsets(session));
	}

	@Override
	public ContentIterator<QueueItem> getQueueProcessingDocs(ContentSession session) throws ContentException
	{
		// Queue items are not DocSetExecutions, so they are returned unwrapped.
		return m_contentFactory.getQueueProcessingDocs(session);
	}

	@Override
	public ClassifierManager getClassifierManager() throws ContentException
	{
		return m_contentFactory.getClassifierManager();
	}

	@Override
	public TaxonomyHandle createTaxonomyHandle(ContentId taxonomyId, ExecutionMode executionMode) throws ContentException
	{
		return m_contentFactory.createTaxonomyHandle(taxonomyId, executionMode);
	}

	@Override
	public void setUserCredentials(String login, String password, String docbaseName) throws ConfigurationException, IOException, ContentException
	{
		m_contentFactory.setUserCredentials(login, password, docbaseName);
	}

	@Override
	public boolean checkCredentialsOK()
	{
		return m_contentFactory.checkCredentialsOK();
	}

	@Override
	public TaxonomySelection getAllTaxonomies(ExecutionMode executionMode) throws ContentException
	{
		return m_contentFactory.getAllTaxonomies(executionMode);
	}

	@Override
	public ContentId createContentId(String contentId) throws ContentException
	{
		return m_contentFactory.createContentId(contentId);
	}

	@Override
	public DocHandle createDocHandle(ContentId docId, DocsetConfiguration docsetConfiguration) throws ContentException
	{
		return m_contentFactory.createDocHandle(docId, docsetConfiguration);
	}

	@Override
	public StatusKeeper getStatusKeeper() throws ContentException
	{
		return m_contentFactory.getStatusKeeper();
	}

	@Override
	public ContentAuthenticator getContentAuthenticator()
	{
		return m_contentFactory.getContentAuthenticator();
	}

	@Override
	public UnprocessedDocLogger getUnprocessedDocLogger()
	{
		return m_contentFactory.getUnprocessedDocLogger();
	}

	@Override
	public AttributeProcessingConfigurationFactory getAttributeProcessingConfigurationFactory()
	{
		return m_contentFactory.getAttributeProcessingConfigurationFactory();
	}

	/**
	 * Builds a fresh wrapper on each call; two lookups of the same docset id give two distinct
	 * wrapper objects that share one listener.
	 */
	private DocSetExecution wrapDocSetExecutionIfNeeded(DocSetExecution docSetExecution)
	{
		return new ListeningDocSetExecution(docSetExecution, m_docSetExecutionListener);
	}

	private ContentIterator<DocSetExecution> wrapDocSetExecutionIteratorIfNeeded(ContentIterator<DocSetExecution> docsetIterator)
	{
		return new ListeningDocSetExecutionIterator(docsetIterator, m_docSetExecutionListener);
	}

	/**
	 * Decorates a ContentIterator so that its elements come out wrapped; it neither buffers nor
	 * filters, so element count and order match the delegate's.
	 */
	private static class ListeningDocSetExecutionIterator implements ContentIterator<DocSetExecution>
	{
		private final ContentIterator<DocSetExecution> m_docSetExecutionIterator;
		private final DocSetExecutionListener m_docSetExecutionListener;

		ListeningDocSetExecutionIterator(ContentIterator<DocSetExecution> docSetExecutionIterator, DocSetExecutionListener docSetExecutionListener)
		{
			assert docSetExecutionIterator != null;
			assert docSetExecutionListener != null;
			m_docSetExecutionIterator = docSetExecutionIterator;
			m_docSetExecutionListener = docSetExecutionListener;
		}

		@Override
		public boolean hasNext() throws ContentException
		{
			return m_docSetExecutionIterator.hasNext();
		}

		@Override
		public DocSetExecution next() throws ContentException
		{
			// A new ListeningDocSetExecution is built on each call; if the delegate throws
			// ContentException, no wrapper is made and the exception propagates.
			return new ListeningDocSetExecution(m_docSetExecutionIterator.next(), m_docSetExecutionListener);
		}

		@Override
		public void close() throws ContentException
		{
			// The delegate owns the underlying resources; this wrapper holds nothing else to
			// release.
			m_docSetExecutionIterator.close();
		}
	}
}
