package com.seldevia.cis.yvv.internal.extraction;

/**
 * Helper class for simulating a fatal error during text extraction.
 */
public class TextExtractionFatalErrorSimulator {
  
  /**
   * Indicates that a fatal error shall be simulated during the next text extraction.
   * Used only for YVV testing purposes.
   */
  public static void orderFatalError(boolean ordered) {
    // The flag is static, so the next extraction on any thread fails.
    TextExtractor.orderFatalError_FOR_TEST_ONLY(ordered);
  }
 
  
}
