/*
 * Content factory for scheduling tests that replaces the repository with canned pieces. A docset
 * id is resolved by casting it to MockupContentId and returning the execution it carries. Queue
 * items come from a MockupQueueItemIterator built from the index, count and docset given to the
 * constructor. Consumers, status keeper and session are null implementations, and classification
 * goes through the mock classifier manager and the mock category assign manager. Most other
 * methods fail the current JUnit test, so a test learns when the scheduler asks for content it was
 * not set up to provide. initialize and deInitialize forward to Initializer.
 */
package com.seldevia.cis.service.internal.adapter.mockup.scheduling;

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
import com.seldevia.cis.service.internal.content.annotation.NullAnnotationConsumer;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignmentConsumer;
import com.seldevia.cis.service.internal.content.attribute.NullAttributeAssignmentConsumer;
import com.seldevia.cis.service.internal.content.classification.CategoryAssignManager;
import com.seldevia.cis.service.internal.content.classification.ClassifierManager;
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

public class MockupContentFactory implements ContentFactory {

  /**
   * Index, count and docset are passed unchanged to every MockupQueueItemIterator this factory
   * creates.
   */
  private final int m_docSetIndex;
  /**
   * Zero means no queue documents were set up; getQueueProcessingDocs then fails the test.
   */
  private final int m_docCount;
  private final DocSetExecution m_docSet;
  private final CISProperties m_properties;
  private final StatusKeeper m_statusKeeper;

  public MockupContentFactory(CISProperties properties) {
    // Builds a factory with no queue documents and no docset, for tests that never read the queue.
    this(0, 0, null, properties);
  }

  public MockupContentFactory(
    int docSetIndex, int docCount,
    DocSetExecution docSet,
    CISProperties properties) {
    m_docSetIndex = docSetIndex;
    m_docCount = docCount;
    m_docSet = docSet;
    m_properties = properties;
    // One status keeper per factory, returned on every getStatusKeeper call, whereas the other
    // getters build a new object on each call.
    m_statusKeeper = new NullStatusKeeper();
  }

  public CategoryAssignManager getCategoryAssignManager() {
    // A new manager on each call; it discards assignments and fails the test on lookups.
    return new MockupCategoryAssignManager();
  }

  public AnnotationConsumer getAnnotationConsumer() {
    return new NullAnnotationConsumer();
  }

  public AttributeAssignmentConsumer getAttributeAssignmentConsumer() {
    return new NullAttributeAssignmentConsumer();
  }

  public ContentSession createSession() {
    // Every session handed out is the same shared null session.
    return NullContentSession.SESS;
  }

  public DocSetExecution createDocSetExecutionById(
    ContentId docSetId,
    ContentSession contentSession) {
    // The id must be a MockupContentId, otherwise the cast throws ClassCastException; the
    // execution comes straight from the id and nothing is looked up.
    return ((MockupContentId) docSetId).getDocSetExecution();
  }

  public ContentIterator<DocSetExecution> getAllDocsets(ContentSession contentSession) {
    Assert.fail("Unexpected call");
    return null;
  }

  public ContentIterator<QueueItem> getQueueProcessingDocs(ContentSession contentSession) {
    // With a count of 0, as from the single-argument constructor, a queue request is unexpected;
    // the return after fail is not reached because fail throws.
    if (m_docCount == 0) {
      Assert.fail("Unexpected call");
      return null;
    }
    // Each call returns a new iterator built from the same index, count and docset.
    return new MockupQueueItemIterator(m_docSetIndex, m_docCount, m_docSet);
  }

  public ClassifierManager getClassifierManager() {
    // Classification uses the mock manager, whose factories hand out MockupClassifier instances.
    return new MockupClassifierManager();
  }

  public TaxonomyHandle createTaxonomyHandle(
    ContentId taxonomyId,
    ExecutionMode executionMode) {
    Assert.fail("Unexpected call");
    return null;
  }

  public void setUserCredentials(
    String contentUsername, String contentPassword, String contentDocbase) {
    Assert.fail("Unexpected call");
  }

  public boolean checkCredentialsOK() {
    Assert.fail("Unexpected call");
    return true;
  }

  public boolean checkCisEnabled() {
    Assert.fail("Unexpected call");
    return true;
  }

  public Collection<TaxonomyHandle> getAllTaxonomies(
    ContentSession contentSession, ExecutionMode executionMode) {
    Assert.fail("Unexpected call");
    return null;
  }

  public ContentId createContentId(String objectId) {
    Assert.fail("Unexpected call");
    return null;
  }

  public DocHandle createDocHandle(
    ContentId docId, DocsetConfiguration docsetConfiguration) {
    Assert.fail("Unexpected call");
    return null;
  }

  public StatusKeeper getStatusKeeper() {
    return m_statusKeeper;
  }

  public ContentAuthenticator getContentAuthenticator() {
    Assert.fail("Unexpected call");
    return null;
  }

  public UnprocessedDocLogger getUnprocessedDocLogger() {
    Assert.fail("Unexpected call");
    return null;
  }

  public void initialize(CISServerImpl cisServer) throws ConfigurationException {
    // Initializes through Initializer using the properties given at construction.
    Initializer.initialize(m_properties);
  }

  public void deInitialize() {
    Initializer.deInitialize();
  }

  public AttributeProcessingConfigurationFactory getAttributeProcessingConfigurationFactory() {
    // Attribute processing uses the shared default configuration factory.
    return AttributeProcessingConfigurationFactory.DEFAULT_FACTORY;
  }

}
