package com.seldevia.cis.yvv.taxo;

import com.seldevia.cis.yvv.taxo.category.CategoryReferenceFactory;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

/**
 * Aggregates the sub-interface that should be accessed by a TEF parser
 *
 */
public class TEFParsingParameters {
  private final TaxonomyReference m_taxonomyReference;
  private final CategoryReferenceFactory m_categoryReferenceFactory;
  /**
   * The detector and the flag can be changed after construction, while both references are final.
   */
  private PatternDetector m_patternDetector;
  private boolean m_tefOptionalInfoCollected;

  /**
   * Creates basic parameters for TEF files parsing
   *
   * @param taxonomyReference taxonomy reference
   * @param categoryReferenceFactory
   *                          <code>CategoryReferenceFactory</code> that will be used to create all taxonomy
   *                          and category references
   */
  public TEFParsingParameters(final TaxonomyReference taxonomyReference, final CategoryReferenceFactory categoryReferenceFactory) {
    // This check runs only when assertions are enabled; otherwise a null factory is stored
    // unchecked. taxonomyReference is not checked at all.
    assert null != categoryReferenceFactory;
    m_taxonomyReference = taxonomyReference;
    m_categoryReferenceFactory = categoryReferenceFactory;
    // With no detector by default, getPatternDetector returns null until setPatternDetector is
    // called.
    m_patternDetector = null;
    // Optional info collection is off unless setTEFOptionalInfoCollected(true) is called.
    m_tefOptionalInfoCollected = false;  //by default, optional info is not collected
  }

  public TaxonomyReference getTaxonomyReference() {
    return m_taxonomyReference;
  }


  public CategoryReferenceFactory getCategoryReferenceFactory() {
    return m_categoryReferenceFactory;
  }

  /**
   * Sets the pattern detector associated to the TEF parser
   *
   * @param patternDetector the pattern detector
   *
   * @return current instance, for instruction chaining.
   */
  public TEFParsingParameters setPatternDetector(PatternDetector patternDetector) {
    // Accepts null, which restores the default of no detector.
    m_patternDetector = patternDetector;
    return this;
  }

  public PatternDetector getPatternDetector() {
    return m_patternDetector;
  }

  /**
   * Sets optional info collecting flag for parsed TEF file
   *
   * @param tefOptionalInfoCollected <code>true</code> if optional info should be
   * collected for the parsed TEF, <code>false</code> if collect mode is disabled
   * @return current instance for instruction chaining
   */
  public TEFParsingParameters setTEFOptionalInfoCollected(boolean tefOptionalInfoCollected) {
    m_tefOptionalInfoCollected = tefOptionalInfoCollected;
    return this;
  }

  /**
   * Gets optional info collecting flag for parsed TEF file
   *
   * @return current optional info collecting flag
   *
   * @see #setTEFOptionalInfoCollected(boolean)
   */
  public boolean isTefOptionalInfoCollected() {
    return m_tefOptionalInfoCollected;
  }
}
