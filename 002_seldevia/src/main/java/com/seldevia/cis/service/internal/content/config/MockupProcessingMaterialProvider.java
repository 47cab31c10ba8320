/*
 * In-memory ProcessingMaterialProvider for tests, filled through addTaxonomy and addMetadataRules
 * before use. Taxonomy lookups go through the registered handles, and metadata config is served
 * only for registered names, as a fresh stream holding an empty rules document.
 */
package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.content.classification.TaxonomySelection;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Mockup taxonomy provider for tests.
 * Default to no taxonomy at all.
 */
class MockupProcessingMaterialProvider implements ProcessingMaterialProvider {

  /** List of taxonomies to returns. */
  private final List<TaxonomyHandle> m_taxonomies = new ArrayList<TaxonomyHandle>();

  /** List of metadatas to returns. */
  private final List<String> m_metadatas = new ArrayList<String>();

  public TaxonomySelection getTaxonomySelection(ContentSession session) {
    return TaxonomySelection.create(m_taxonomies);
  }

  /**
   * Returns the first registered handle whose name matches, or null; the execution mode is
   * ignored.
   */
  public TaxonomyHandle getTefTaxonomy(ContentSession session, String name, ExecutionMode execMode) throws ContentException {
    for (TaxonomyHandle t : m_taxonomies) {
      if (name.equals(t.getHandleName(session)))
        return t;
    }
    return null;
  }

  public InputStream getMetadataConfig(ContentSession session, String name) throws ContentException {
    // Every call builds a new stream, so a caller can close it without affecting later calls;
    // names that were not added get null.
    if (m_metadatas.contains(name))
      return new ByteArrayInputStream("<MetadataExtractionRules></MetadataExtractionRules>".getBytes());
    return null;
  }

  void addTaxonomy(TaxonomyHandle taxonomy) {
    m_taxonomies.add(taxonomy);
  }

  void addMetadataRules(String name) {
    m_metadatas.add(name);
  }

}
