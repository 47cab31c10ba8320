package com.seldevia.cis.yvv.status;

/**
 * Module enumeration describing the most common modules 
 */
public enum Module {

  /**
   * Default module given to success statuses created without an explicit module.
   */
  UNDEFINED,
  TEXT_EXTRACTION,
  LANGUAGE_DETECTION,
  WORD_TOKENIZATION,
  ENTITY_DETECTION,
  PATTERN_MATCHING,
  WORD_MATCHING,
  PHRASE_MATCHING,
  CATEGORIZATION,
  METADATA_EXTRACTION;

} // end of Module enum
