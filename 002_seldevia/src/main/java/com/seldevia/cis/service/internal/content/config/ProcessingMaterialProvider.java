package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.content.classification.TaxonomySelection;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;

import java.io.InputStream;

/**
 * Interface to provides processing objects or material: data, config,
 * dictionaries, etc.
 */
public interface ProcessingMaterialProvider {

  /**
   * Get all the available taxonomies.
   * 
   * @param session
   *            Content session.
   * @return Selection of taxonomy handles. Can be empty.
   * @throws ContentException
   *             On any error.
   */
  TaxonomySelection getTaxonomySelection(ContentSession session) throws ContentException;

  /**
   * Get one taxonomy by name and settings.
   * 
   * @param session
   *            Content session.
   * @param name
   *            Name of the taxonomy.
   * @param execMode
   *            Execution mode.
   * @return Valid ready handle on the selected taxo. Can be null if not found.
   * @throws ContentException
   *             On any error.
   */
  TaxonomyHandle getTefTaxonomy(ContentSession session, String name, ExecutionMode execMode) throws ContentException;

  /**
   * Get the metadata config to be read.
   * 
   * @param session
   *            Content session.
   * @param name
   *            Name of the config.
   * @return Valid input stream ready to be read. Can be null if not found.
   * @throws ContentException
   *             On any error.
   */
  InputStream getMetadataConfig(ContentSession session, String name) throws ContentException;

}
