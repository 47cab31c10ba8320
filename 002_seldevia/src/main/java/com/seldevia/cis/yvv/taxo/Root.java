package com.seldevia.cis.yvv.taxo;

import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

import java.util.List;

/**
 * Root interface for classification model structure
 * <p/>
 * <code>Root</code> interface describes an abstract classification engine, that
 * will be used to create a classifier instance, which uses root, and all lower level content to
 * make classification process
 *
 * @see Taxonomy
 */
public interface Root extends Node {
  /**
   * Adds a new taxonomy inside current root.
   *
   * @param taxonomy taxonomy to add to the current root
   *
   * @return current root, for instruction chaining
   */
  Root addTaxonomy(Taxonomy taxonomy);

  /**
   * Gets taxonomies contained in root.
   *
   * @return taxonomies list.
   */
  List<? extends Taxonomy> getTaxonomies();
}
