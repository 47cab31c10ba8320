/*
 * Fixed-value TaxonomyHandle for tests. It returns the id, name and execution mode given to its
 * constructor, and its snapshot methods do nothing.
 */
package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.content.classification.TaxonomyIdReference;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

import java.io.InputStream;

public class MockupTaxonomyHandle implements TaxonomyHandle {
  private final ContentId m_id;

  private final String m_name;

  private final ExecutionMode m_mode;

  public MockupTaxonomyHandle(ContentId id, String name, ExecutionMode mode) {
    m_id = id;
    m_name = name;
    m_mode = mode;
  }

  public ContentId getId() {
    return m_id;
  }

  public TaxonomyReference getReference() {
    // A new reference wrapping the stored id is built on each call.
    return new TaxonomyIdReference(m_id);
  }

  public ExecutionMode getExecutionMode() {
    return m_mode;
  }

  public String getHandleName(ContentSession session) {
    return m_name;
  }

  /**
   * No snapshot is stored, so there is nothing to write or delete.
   */
  public void writeTaxonomySnapshot(ContentSession session) {
  }

  public InputStream readTaxonomySnapshot(ContentSession session) {
    // No snapshot content exists, so reads give null instead of a stream.
    return null;
  }

  public boolean checkValidity(ContentSession session) {
    // Always valid; validity does not depend on the session.
    return true;
  }

  public void deleteTaxonomySnapshot(ContentSession session) {
  }

}
