/*
 * Decorates another ContentFactory so that the objects it hands out report progress to listeners.
 * Every method forwards to the wrapped factory. When a ContentListener was given, taxonomy handles
 * from createTaxonomyHandle and getAllTaxonomies are wrapped in ListeningTaxonomyHandle. When a
 * DocSetExecutionListener was given, docset executions from createDocSetExecutionById and
 * getAllDocsets are wrapped in ListeningDocSetExecution. Those wrappers in turn wrap scheduling
 * properties, so a listener hears of execution start and end, and of finished snapshot writes,
 * without the caller doing anything. Either listener may be null; the matching objects then pass
 * through unwrapped.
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
import com.seldevia.cis.service.internal.content.annotation.AnnotationConsumer;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignmentConsumer;
import com.seldevia.cis.service.internal.content.classification.CategoryAssignManager;
import com.seldevia.cis.service.internal.content.classification.ClassifierManager;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.docstatus.StatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.server.CISServerImpl;
import com.seldevia.cis.shared.config.ConfigurationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ListeningContentFactory implements ContentFactory
{
	/**
	 * Target of all delegation. It must be non-null, but only an assert checks this, so with
	 * assertions off a null shows up as a NullPointerException on the first forwarded call.
	 */
	private final ContentFactory m_contentFactory;
	/**
	 * Optional; null turns off taxonomy handle wrapping.
	 */
	private final ContentListener m_contentListener;
	/**
	 * Optional; null turns off docset execution wrapping, so scheduling events are not reported.
	 */
	private final DocSetExecutionListener m_docSetExecutionListener;

	public ListeningContentFactory(ContentFactory contentFactory, ContentListener contentListener,
			DocSetExecutionListener docSetExecutionListener)
	{
		assert contentFactory != null;
		m_contentFactory = contentFactory;
		m_contentListener = contentListener;
		m_docSetExecutionListener = docSetExecutionListener;
	}

	/**
	 * Lifecycle calls are forwarded as they are; the wrapper keeps no state of its own to set up
	 * or tear down.
	 */
	public void initialize(CISServerImpl server) throws ConfigurationException
	{
		m_contentFactory.initialize(server);
	}

	public void deInitialize()
	{
		m_contentFactory.deInitialize();
	}

	public CategoryAssignManager getCategoryAssignManager()
	{
		return m_contentFactory.getCategoryAssignManager();
	}

	public AnnotationConsumer getAnnotationConsumer()
	{
		return m_contentFactory.getAnnotationConsumer();
	}

	public AttributeAssignmentConsumer getAttributeAssignmentConsumer()
	{
		return m_contentFactory.getAttributeAssignmentConsumer();
	}

	public ContentSession createSession() throws ContentException
	{
		return m_contentFactory.createSession();
	}

	public DocSetExecution createDocSetExecutionById(ContentId docSetId, ContentSession session) throws ContentException
	{
		DocSetExecution docSetExecution = m_contentFactory.createDocSetExecutionById(docSetId, session);

		// With no listener the delegate's object is returned as it is. Otherwise a new wrapper is
		// built on every call, so two calls for the same id give two distinct wrappers sharing one
		// listener.
		if (m_docSetExecutionListener == null)
			return docSetExecution;
		else
			return new ListeningDocSetExecution(docSetExecution, m_docSetExecutionListener);
	}

	public ContentIterator<DocSetExecution> getAllDocsets(ContentSession session) throws ContentException
	{
		// The iterator is wrapped rather than drained, so each docset is wrapped lazily as next()
		// is called, and close() still reaches the underlying iterator.
		ContentIterator<DocSetExecution> docsetIterator = m_contentFactory.getAllDocsets(session);

		if (m_docSetExecutionListener == null)
			return docsetIterator;
		else
			return new ListeningDocSetExecutionIterator(docsetIterator, m_docSetExecutionListener);
	}

	/**
	 * Queue items, doc handles and the other content are returned unwrapped; only taxonomy handles
	 * and docset executions carry listeners.
	 */
	public ContentIterator<QueueItem> getQueueProcessingDocs(ContentSession session) throws ContentException
	{
		return m_contentFactory.getQueueProcessingDocs(session);
	}

	public ClassifierManager getClassifierManager() throws ContentException
	{
		return m_contentFactory.getClassifierManager();
	}

	public TaxonomyHandle createTaxonomyHandle(ContentId taxonomyId, ExecutionMode executionMode) throws ContentException
	{
		// A handle wrapped here notifies m_contentListener each time its snapshot is written, and
		// passes the wrapper rather than the inner handle.
		TaxonomyHandle handle = m_contentFactory.createTaxonomyHandle(taxonomyId, executionMode);

		if (m_contentListener == null)
			return handle;
		else
			return new ListeningTaxonomyHandle(handle, m_contentListener);
	}

	public void setUserCredentials(String login, String password, String docbaseName) throws ConfigurationException,
			IOException, ContentException
	{
		m_contentFactory.setUserCredentials(login, password, docbaseName);
	}

	public boolean checkCredentialsOK()
	{
		return m_contentFactory.checkCredentialsOK();
	}

	public boolean checkCisEnabled()
	{
		return m_contentFactory.checkCisEnabled();
	}

	public Collection<TaxonomyHandle> getAllTaxonomies(ContentSession session, ExecutionMode executionMode) throws ContentException
	{
		Collection<TaxonomyHandle> handles = m_contentFactory.getAllTaxonomies(session, executionMode);

		if (m_contentListener == null)
			return handles;
		else
		{
			// Builds a new list instead of wrapping in place, so the delegate's collection is left
			// untouched and the result keeps its iteration order. For example, three handles in
			// give three ListeningTaxonomyHandle objects in the same order, and an empty
			// collection gives an empty list.
			Collection<TaxonomyHandle> listeners = new ArrayList<TaxonomyHandle>();
			Iterator<TaxonomyHandle> keys = handles.iterator();

			while (keys.hasNext())
			{
				TaxonomyHandle handle = keys.next();
				listeners.add(new ListeningTaxonomyHandle(handle, m_contentListener));
			}
			return listeners;
		}
	}

	public ContentId createContentId(String contentId) throws ContentException
	{
		return m_contentFactory.createContentId(contentId);
	}

	public DocHandle createDocHandle(ContentId docId, DocsetConfiguration docsetConfiguration) throws ContentException
	{
		return m_contentFactory.createDocHandle(docId, docsetConfiguration);
	}

	public StatusKeeper getStatusKeeper() throws ContentException
	{
		return m_contentFactory.getStatusKeeper();
	}

	public ContentAuthenticator getContentAuthenticator()
	{
		return m_contentFactory.getContentAuthenticator();
	}

	public UnprocessedDocLogger getUnprocessedDocLogger()
	{
		return m_contentFactory.getUnprocessedDocLogger();
	}
	
	public AttributeProcessingConfigurationFactory getAttributeProcessingConfigurationFactory()
	{
		return m_contentFactory.getAttributeProcessingConfigurationFactory();
	}

	/**
	 * Implementation of the DocSetExecution iterator that creates ListeningDocSetExecutions.
	 */
	private static class ListeningDocSetExecutionIterator implements ContentIterator<DocSetExecution>
	{
		/**
		 * Source iterator; hasNext and close go straight to it.
		 */
		private final ContentIterator<DocSetExecution> m_docSetExecutionIterator;
		private final DocSetExecutionListener m_docSetExecutionListener;

		ListeningDocSetExecutionIterator(ContentIterator<DocSetExecution> docSetExecutionIterator,
				DocSetExecutionListener docSetExecutionListener)
		{
			assert docSetExecutionIterator != null;
			assert docSetExecutionListener != null;
			m_docSetExecutionIterator = docSetExecutionIterator;
			m_docSetExecutionListener = docSetExecutionListener;
		}

		public boolean hasNext() throws ContentException
		{
			return m_docSetExecutionIterator.hasNext();
		}

		public DocSetExecution next() throws ContentException
		{
			// Each element is wrapped as it is fetched, so the caller never sees an unwrapped
			// execution. Whatever the source iterator does when called past its end applies
			// unchanged.
			return new ListeningDocSetExecution(m_docSetExecutionIterator.next(), m_docSetExecutionListener);
		}

		public void close() throws ContentException
		{
			m_docSetExecutionIterator.close();
		}
	}
}
