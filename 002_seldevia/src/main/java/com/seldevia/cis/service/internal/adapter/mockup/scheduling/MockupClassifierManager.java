/*
 * Stands in for the classifier manager in scheduling tests. Both factory getters ignore their
 * arguments and return a new MockupClassifierFactory. Whatever taxonomy selection or content
 * session is passed, classification therefore goes through MockupClassifier and its one-second
 * empty result. The lifecycle calls and the taxonomy update, deletion and cache clean-up calls
 * fail the current JUnit test, so a test using this manager asserts that none of them happen.
 */
package com.seldevia.cis.service.internal.adapter.mockup.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.classification.ClassifierManager;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.content.classification.TaxonomySelection;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.classification.ClassifierFactory;
import com.seldevia.cis.yvv.taxo.TEFException;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;

import java.io.IOException;
import java.util.Collection;

import junit.framework.Assert;

public class MockupClassifierManager
  implements ClassifierManager {

  public ClassifierFactory getClassifierFactory(
    TaxonomySelection taxonomySelection,
    ContentSession contentSession)
    throws IOException, TEFException, TreeDefinitionException, ContentException {
    return new MockupClassifierFactory();
  }

  /**
   * The queue path gets the same mock factory as the docset path, so queue and docset runs
   * classify alike.
   */
  public ClassifierFactory getQueueClassifierFactory(
    ContentFactory contentFactory, ContentSession contentSession)
    throws IOException, TEFException, TreeDefinitionException, ContentException {
    return new MockupClassifierFactory();
  }

  public void notifyUpdate(TaxonomyHandle taxonomyHandle, ContentSession contentSession) {
    Assert.fail("Unexpected call");
  }

  public void initialize() throws ConfigurationException {
    Assert.fail("Unexpected call");
  }

  public void deInitialize() {
    Assert.fail("Unexpected call");
  }

  public void deleteTaxonomy(TaxonomyHandle taxonomyHandle, ContentSession contentSession) {
    Assert.fail("Unexpected call");
  }

  public void cleanUpTaxonomyCache(Collection<TaxonomyHandle> taxonomyHandles, ContentSession contentSession) {
    Assert.fail("Unexpected call");
  }
}
