/*
 * Lists the issue codes a ProcessingStatus can carry, each fixed to one descriptive message.
 * ProcessingStatusFactory uses that message as the status text whenever no explicit message is
 * given, or when the cause or its message is null.
 */
package com.seldevia.cis.yvv.status;

/**
 * Issue enumeration describing the most common issues 
 */
public enum Issue {

  /**
   * ProcessingStatusFactory.createSuccessStatus gives this value to every success status, so it
   * also appears where nothing went wrong.
   */
  UNDEFINED("Undefined issue"),
  UNPROCESSABLE_DOCUMENT("The submitted document has a type that cannot be processed"),
  EXCLUSION_EXCLUDED_DOCUMENT("The submitted document is excluded from analysis"),
  EXCLUSION_ERROR("Error while attempting to exclude a document from analysis"),
  INTERRUPTED("Thread interrupted"),
  EXTRACTION_IO_ERROR("Error in the extractor when opening or reading the input file"),
  EXTRACTION_NATIVE_INTERNAL_ERROR("Native internal error in the extractor"),
  EXTRACTION_CHARACTER_DECODING_ERROR("Error in the extractor when decoding characters from text bytes"),
  EXTRACTION_FILE_NOT_FOUND("The extractor cannot find a file"),
  EXTRACTION_FILE_OPENING_ERROR("The extractor cannot open the input file"),
  EXTRACTION_BAD_FILE("The extractor has encountered a corrupted or unreadable file"),
  EXTRACTION_EMPTY_DOCUMENT("The extractor has encountered an empty file or document"),
  EXTRACTION_PROTECTED_FILE("The extractor has encountered a password protected or encrypted file"),
  EXTRACTION_UNEXPECTED_END_OF_FILE("The extractor has encountered an unexpected end of file"),
  EXTRACTION_UNSUPPORTED_FILE_FORMAT("The extractor has encountered an unsupported file format"),
  EXTRACTION_FILE_FILTER_UNAVAILABLE("The file's type is known, but the appropriate filter is not available in the extractor"),
  EXTRACTION_FILE_FILTER_LOAD_FAILED("An error occurred during the initialization of the appropriate extractor filter"),
  EXTRACTION_MEMORY_ALLOCATION_FAILED("A necessary memory allocation failed in the extractor"),
  EXTRACTION_SUP_FILE_OPEN_FAILED("The extractor cannot open a supplementary file"),
  EXTRACTION_IO_REDIRECTION_BAD_PARAM("One or more of the IO redirection function parameters was invalid in the extractor"),
  /**
   * Unlike the other extraction issues, this one reports content that was truncated rather than
   * content that was never read.
   */
  EXTRACTION_BUFFER_OVERLOAD("The extraction limit size has been reached, file content is truncated"),
  EXTRACTION_UNKNOWN_FORMAT("The document's format is unknown to the extractor, no data was extracted"),
  EXTRACTION_REPOSITORY_EXCEPTION("An exception occurred while accessing the repository"),
  EXTRACTION_NULL_INPUT_SOURCE("The input source is null"),
  LINGUISTIC_BUFFER_OVERLOAD("The linguistic engine has discarded words because the limit size has been reached"),
  ENTITY_DETECTION_TEMPORARY_FILE_ERROR("Error when creating/reading a temporary file"),
  ENTITY_DETECTION_PROCESSING_ERROR("Error when detecting entities"),
  METADATA_EXTRACTION_ERROR("Error when extracting metadata"),
  LANGUAGE_DETECTION_ERROR("Error when detecting language");

  /**
   * Set once per constant when the enum is initialised and never changed afterwards.
   */
  private final String m_message;

  /**
   * Enum constructors can only be called from the constant declarations above, so every constant
   * must supply its message there.
   */
  private Issue(String message) {
    m_message = message;
  }

  /**
   * Returns the issue description
   * 
   * @return the issue description
   */
  public String getDescription() {
    // Returns the same string on every call. The three-argument createIssueStatus relies on it as
    // the status message, which is why that overload needs a non-null issue.
    return m_message;
  }

} // end of Issue enum
