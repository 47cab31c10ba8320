/*
 * Declares the factory through which the server reaches repository content. It opens sessions,
 * builds handles for docsets, documents, taxonomies and queue items, and hands out the shared
 * helpers for authentication, category assignment, annotations, attribute assignment, document
 * status, unprocessed-document logging and attribute processing configuration. initialize receives
 * the running server and deInitialize is its counterpart.
 */
package com.seldevia.cis.service.internal.content;

import com.seldevia.cis.service.internal.content.annotation.AnnotationConsumer;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignmentConsumer;
import com.seldevia.cis.service.internal.content.classification.CategoryAssignManager;
import com.seldevia.cis.service.internal.content.classification.ClassifierManager;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.docstatus.StatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.server.CISServerImpl;
import com.seldevia.cis.service.server.APIContentFactory;
import com.seldevia.cis.shared.config.ConfigurationException;

import java.io.IOException;
import java.util.Collection;

/**
 * An interface to create content handles representing various content objects.
 */
public interface ContentFactory extends APIContentFactory {

    public void initialize(CISServerImpl server) throws ConfigurationException;

    public void deInitialize();

    public ContentAuthenticator getContentAuthenticator();

    public CategoryAssignManager getCategoryAssignManager();

    public AnnotationConsumer getAnnotationConsumer();

    public AttributeAssignmentConsumer getAttributeAssignmentConsumer();

    /**
     * The returned session is what the session-taking lookup and iterator methods below expect;
     * ContentSession provides release for it.
     */
    public ContentSession createSession() throws ContentException;

    /**
     * Builds a docset handle from an id; createContentId turns a String value into such an id.
     */
    public DocSetExecution createDocSetExecutionById(ContentId id, ContentSession session)
            throws ContentException;

    public ContentIterator<DocSetExecution> getAllDocsets(ContentSession session)
            throws ContentException;

    /**
     * Iterates the documents waiting in the processing queue as QueueItem objects, using the given
     * session.
     */
    public ContentIterator<QueueItem> getQueueProcessingDocs(ContentSession session)
            throws ContentException;

    public ClassifierManager getClassifierManager() throws ContentException;

    public TaxonomyHandle createTaxonomyHandle(ContentId id, ExecutionMode mode)
            throws ContentException;

    public void setUserCredentials(String userName, String password, String domain)
            throws ConfigurationException, IOException, ContentException;

    public boolean checkCredentialsOK();

    public boolean checkCisEnabled();

    public Collection<TaxonomyHandle> getAllTaxonomies(ContentSession session, ExecutionMode mode)
            throws ContentException;

    public ContentId createContentId(String value) throws ContentException;

    /**
     * A document handle is tied to the DocsetConfiguration given here, which DocHandle later
     * returns from getDocsetConfiguration.
     */
    public DocHandle createDocHandle(ContentId docId, DocsetConfiguration config)
            throws ContentException;

    public StatusKeeper getStatusKeeper() throws ContentException;

    public UnprocessedDocLogger getUnprocessedDocLogger();

    public AttributeProcessingConfigurationFactory getAttributeProcessingConfigurationFactory();
}
