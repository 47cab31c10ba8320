/*
 * Wraps a real ContentFactory so a simulation can run against real content while changing a few
 * behaviours. Docset executions it creates are wrapped so their documents are replayed up to a
 * fixed simulated count. Taxonomy handles are wrapped so a listener hears when a snapshot has been
 * written. Docset and queue listings come back empty, credentials always check out, document
 * status goes to a NullStatusKeeper, and the authenticator must never be asked for. Sessions,
 * handles, managers and lifecycle calls go to the wrapped factory unchanged.
 */
package com.seldevia.cis.service.internal.adapter.mockup.simulation;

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
import com.seldevia.cis.service.internal.docstatus.NullStatusKeeper;
import com.seldevia.cis.service.internal.docstatus.StatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.server.CISServerImpl;
import com.seldevia.cis.shared.config.ConfigurationException;

import java.io.IOException;

import junit.framework.Assert;

public class MockupContentFactory implements ContentFactory {
	/**
	 * The wrapped factory; every call not overridden below is forwarded to it.
	 */
	private final ContentFactory m_contentFactory;
	/**
	 * Number of document handles each wrapped execution's iterator delivers, replaying the real
	 * docset from its start when the docset holds fewer.
	 */
	private final int m_simulatedDocSetSize;
	/**
	 * Passed to each taxonomy handle created; may be null, in which case no synchronization event
	 * is sent.
	 */
	private final TaxoSynchroListener m_taxoSynchroListener;
	private final StatusKeeper m_statusKeeper;

	public MockupContentFactory(ContentFactory contentFactory, int simulatedDocSetSize, TaxoSynchroListener taxoSynchroListener) {
		m_contentFactory = contentFactory;
		m_simulatedDocSetSize = simulatedDocSetSize;
		m_taxoSynchroListener = taxoSynchroListener;
		// Created once, so every getStatusKeeper call returns the same instance and the wrapped
		// factory's status keeper is never used.
		m_statusKeeper = new NullStatusKeeper();
	}

	public CategoryAssignManager getCategoryAssignManager() {
		return m_contentFactory.getCategoryAssignManager();
	}

	public DetectedEntityConsumer getDetectedEntityConsumer() {
		return m_contentFactory.getDetectedEntityConsumer();
	}

	public ExtractedMetadataConsumer getExtractedMetadataConsumer() {
		return m_contentFactory.getExtractedMetadataConsumer();
	}
	public ContentSession createSession() throws ContentException {
		return m_contentFactory.createSession();
	}

	public DocSetExecution createDocSetExecutionById(ContentId docSetId, ContentSession session) throws ContentException {
		DocSetExecution docSetExecution = m_contentFactory.createDocSetExecutionById(docSetId, session);
		// A new wrapper is created per call; the real execution is fetched first, so its
		// ContentException propagates unchanged.
		return new MockupDocSetExecution(docSetExecution, m_simulatedDocSetSize);
	}

	public ContentIterator<DocSetExecution> getAllDocsets(ContentSession session) throws ContentException {
		// A null source with size 0 yields an iterator whose hasNext is false from the start, so
		// no docset is ever listed and the session is ignored; getQueueProcessingDocs below works
		// the same way.
		return new MockupContentIterator<DocSetExecution>(null, 0);
	}

	public ContentIterator<QueueItem> getQueueProcessingDocs(ContentSession session) throws ContentException {
		return new MockupContentIterator<QueueItem>(null, 0);
	}
		
	public ClassifierManager getClassifierManager() throws ContentException {
		return m_contentFactory.getClassifierManager();
	}

	public TaxonomyHandle createTaxonomyHandle(ContentId taxonomyId, ExecutionMode executionMode) throws ContentException {
		TaxonomyHandle taxonomyHandle = m_contentFactory.createTaxonomyHandle(taxonomyId, executionMode);
		return new MockupTaxonomyHandle(taxonomyHandle, m_taxoSynchroListener);
	}

	public void setUserCredentials(String login, String password, String docbaseName) throws ConfigurationException, IOException, ContentException {
		m_contentFactory.setUserCredentials(login, password, docbaseName);
	}

	public boolean checkCredentialsOK() {
		// Returns true without consulting the wrapped factory, even if setUserCredentials was
		// never called.
		return true;
	}

	public TaxonomySelection getAllTaxonomies(ExecutionMode executionMode) throws ContentException {
		return m_contentFactory.getAllTaxonomies(executionMode);
	}

	public ContentId createContentId(String contentId) throws ContentException {
		return m_contentFactory.createContentId(contentId);
	}

	public DocHandle createDocHandle(ContentId docId, DocsetConfiguration docsetConfiguration) throws ContentException {
		return m_contentFactory.createDocHandle(docId, docsetConfiguration);
	}

	public StatusKeeper getStatusKeeper() throws ContentException {
		return m_statusKeeper;
	}

	public ContentAuthenticator getContentAuthenticator() {
		// Assert.fail throws, so the return is never reached; any call ends the running test with
		// a failure.
		Assert.fail("Unexpected call");
		return null;
	}

	public UnprocessedDocLogger getUnprocessedDocLogger()
	{
		return m_contentFactory.getUnprocessedDocLogger();
	}

	public void initialize(CISServerImpl server) throws ConfigurationException {
		m_contentFactory.initialize(server);
	}

	public void deInitialize() {
		m_contentFactory.deInitialize();
	}

	public AttributeProcessingConfigurationFactory getAttributeProcessingConfigurationFactory() {
		// Uses the default configuration factory rather than the wrapped factory's.
		return AttributeProcessingConfigurationFactory.DEFAULT_FACTORY;
	}
}
