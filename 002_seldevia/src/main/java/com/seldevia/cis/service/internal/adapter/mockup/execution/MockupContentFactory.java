/*
 * Supplies the content layer for a run driven by generated doc sets, without a repository behind
 * it. Sessions, category assignment and status keeping come from null-object classes, and
 * attribute processing uses the default configuration factory. Every other request fails the
 * running JUnit test with "Unexpected call", so any code path that reaches one is reported at
 * once. The only state is the properties given at construction and one status keeper; initialize
 * hands those properties to Initializer, and deInitialize releases that setup, so the two calls
 * are meant to come as a pair after construction.
 */
package com.seldevia.cis.service.internal.adapter.mockup.execution;

import com.seldevia.cis.service.internal.content.AttributeProcessingConfigurationFactory;
import com.seldevia.cis.service.internal.content.ContentAuthenticator;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.NullContentSession;
import com.seldevia.cis.service.internal.content.QueueItem;
import com.seldevia.cis.service.internal.content.UnprocessedDocLogger;
import com.seldevia.cis.service.internal.content.annotation.AnnotationConsumer;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignmentConsumer;
import com.seldevia.cis.service.internal.content.classification.CategoryAssignManager;
import com.seldevia.cis.service.internal.content.classification.ClassifierManager;
import com.seldevia.cis.service.internal.content.classification.NullCategoryAssignManager;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.docstatus.NullStatusKeeper;
import com.seldevia.cis.service.internal.docstatus.StatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.server.CISServerImpl;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.initialization.Initializer;

import java.util.Collection;

import junit.framework.Assert;

public class MockupContentFactory implements ContentFactory
{

    /**
     * The assert is checked only when assertions are enabled; without them a null is stored and
     * reaches Initializer.initialize later.
     */
    public MockupContentFactory(CISProperties cisProperties)
    {
        assert cisProperties != null;
        m_properties = cisProperties;
        // Created once here so that getStatusKeeper returns the same keeper on every call.
        m_statusKeeper = new NullStatusKeeper();
    }

    @Override
    public CategoryAssignManager getCategoryAssignManager()
    {
        // A new manager is built on each call, whereas the session below is one shared constant.
        return new NullCategoryAssignManager();
    }

    @Override
    public AnnotationConsumer getAnnotationConsumer()
    {
        // Assert.fail throws AssertionFailedError, so the return after it is never reached and
        // exists only because the compiler requires a value; the same holds for every method below
        // that fails this way.
        Assert.fail("Unexpected call");
        return null;
    }

    @Override
    public AttributeAssignmentConsumer getAttributeAssignmentConsumer()
    {
        Assert.fail("Unexpected call");
        return null;
    }

    @Override
    public ContentSession createSession()
    {
        // Every caller receives the same NullContentSession.SESS object rather than a fresh
        // session.
        return NullContentSession.SESS;
    }

    @Override
    public DocSetExecution createDocSetExecutionById(ContentId docsetId, ContentSession s)
    {
        Assert.fail("Unexpected call");
        return null;
    }

    @Override
    public ContentIterator<DocSetExecution> getAllDocsets(ContentSession s)
    {
        Assert.fail("Unexpected call");
        return null;
    }

    @Override
    public ContentIterator<QueueItem> getQueueProcessingDocs(ContentSession s)
    {
        Assert.fail("Unexpected call");
        return null;
    }

    @Override
    public ClassifierManager getClassifierManager()
    {
        Assert.fail("Unexpected call");
        return null;
    }

    @Override
    public TaxonomyHandle createTaxonomyHandle(ContentId taxoId, ExecutionMode execMode)
    {
        Assert.fail("Unexpected call");
        return null;
    }

    @Override
    public void setUserCredentials(String login, String password, String docbase)
    {
        Assert.fail("Unexpected call");
    }

    @Override
    public boolean checkCredentialsOK()
    {
        Assert.fail("Unexpected call");
        return true;
    }

    @Override
    public boolean checkCisEnabled()
    {
        Assert.fail("Unexpected call");
        return true;
    }

    @Override
    public Collection<TaxonomyHandle> getAllTaxonomies(ContentSession session, ExecutionMode execMode)
    {
        Assert.fail("Unexpected call");
        return null;
    }

    @Override
    public ContentId createContentId(String id)
    {
        Assert.fail("Unexpected call");
        return null;
    }

    @Override
    public DocHandle createDocHandle(ContentId docId, DocsetConfiguration docsetConfiguration)
    {
        Assert.fail("Unexpected call");
        return null;
    }

    @Override
    public synchronized StatusKeeper getStatusKeeper()
    {
        // Always the keeper made in the constructor; the field is final, so it never changes
        // between calls.
        return m_statusKeeper;
    }

    @Override
    public ContentAuthenticator getContentAuthenticator()
    {
        Assert.fail("Unexpected call");
        return null;
    }

    @Override
    public UnprocessedDocLogger getUnprocessedDocLogger()
    {
        Assert.fail("Unexpected call");
        return null;
    }

    @Override
    public void initialize(CISServerImpl managedServer) throws ConfigurationException
    {

        // The managedServer argument is not used; setup depends only on the properties stored at
        // construction.
        Initializer.initialize(m_properties);
    }

    @Override
    public void deInitialize()
    {
        // Takes no arguments, so it releases whatever the last initialize set up.
        Initializer.deInitialize();
    }

    @Override
    public AttributeProcessingConfigurationFactory getAttributeProcessingConfigurationFactory()
    {
        // Returns the shared DEFAULT_FACTORY constant rather than building a configuration per
        // call.
        return AttributeProcessingConfigurationFactory.DEFAULT_FACTORY;
    }

    private final CISProperties m_properties;
    private final StatusKeeper m_statusKeeper;
}
