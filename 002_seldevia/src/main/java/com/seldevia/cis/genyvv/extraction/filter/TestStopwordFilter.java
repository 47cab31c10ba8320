package com.seldevia.cis.genyvv.extraction.filter;

import com.seldevia.cis.genyvv.Document;
import com.seldevia.cis.genyvv.SingleDocument;
import com.seldevia.cis.genyvv.extraction.DocumentExtractorTestAccessor;
import com.seldevia.cis.genyvv.taxonomy.CategoryIdentifier;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.utiltest.GenyvvTestCase;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.yvv.extraction.WordExtractor;
import com.seldevia.cis.yvv.linguistic.Language;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Test case for {@link StopwordFilter}.
 */
public class TestStopwordFilter
extends GenyvvTestCase
{
  /**
   * Tests the stopword filter.
   * <ul>
   *   <li>loads the stopwords from the file _stopwords
   *   <li>builds a StopwordFilter instance
   *   <li>tests the filter on the test documents for each language
   * </ul>
   */
  public void testStopwords()
  throws Exception
  {
    // Load stopwords from the _stopwords file
    File stopwords = getResources().getTestFile("_stopwords");
    // One filter instance is shared by every test document, so its state must not depend on
    // earlier documents.
    WordFilter filter = new StopwordFilter(new FileInputStream(stopwords));
    // Check all test documents
    File[] documents = getResources().listTestFiles(new String[] {"doc"}, true);
    // This stops the test from passing with nothing checked when no .doc files are found.
    assertTrue("no test file", documents.length > 0);
    for (File document : documents)
    {
      checkStopwords(filter, document);
    }
  }
  
  /**
   * Tests the filter on a given document.
   */
  private void checkStopwords(WordFilter filter, File document)
  throws IOException, WordExtractor.ExtractionException, ConfigurationException
  {
    // Each document gets fresh properties, so documents do not affect each other.
    CISProperties properties = new CISProperties();
    Document doc = new SingleDocument(document, new CategoryIdentifier[0]);
    Language language = getLanguage(document);
    DocumentExtractorTestAccessor extractor = new DocumentExtractorTestAccessor(doc, language, filter, properties);
    StringBuilder result = new StringBuilder();
    while (extractor.hasNext())
    {
      WordExtractor.ExtractedWord word = extractor.nextWord();
      // One word per line. The output is compared with the stored reference for this document.
      result.append(word.getWord()).append('\n');
    }
    UtilTest.assertEqualRef(document, result.toString(), getResources());
  }
  
  /**
   * Reads the language from the part of the file name between the last '_' and the last '.'.
   */
  private static Language getLanguage(File document)
  {
    String name = document.getName();
    int start = name.lastIndexOf('_');
    // A name like "sample_xx.doc" yields "xx". A name with no '.' takes everything after the '_'.
    if (start == -1)
    {
      // fail throws, so a start of -1 never reaches substring.
      fail("Cannot find the language for document " + document);
    }
    else
    {
      // Skip the '_' itself.
      start++;
    }
    int end = name.lastIndexOf('.');
    if (end == -1)
    {
      end = name.length();
    }
    Language language = Language.parseLanguage(name.substring(start,end));
    if (language == null)
    {
      // parseLanguage returns null for an unknown code, and the test stops here.
      fail("Unsupported language for document " + document);
    }
    return language;
  }
}
