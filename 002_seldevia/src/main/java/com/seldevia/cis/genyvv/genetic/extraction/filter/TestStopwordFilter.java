/*
 * Checks a StopwordFilter by running it over every "doc" test resource and comparing the words
 * that survive with a stored reference. For each file, a SingleDocument with no categories is
 * wrapped in a DocumentExtractorTestAccessor, together with the filter and a language taken from
 * the file name. The remaining words are joined one per line and handed to
 * UtilTest.assertEqualRef.
 */
package com.seldevia.cis.genyvv.genetic.extraction.filter;

import com.seldevia.cis.genyvv.Document;
import com.seldevia.cis.genyvv.SingleDocument;
import com.seldevia.cis.genyvv.genetic.extraction.DocumentExtractorTestAccessor;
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

public class TestStopwordFilter extends GenyvvTestCase {
  public void testStopwords() throws Exception {
    File stopFile = getResources().getTestFile("_stopwords");
    StopwordFilter filter = new StopwordFilter(new FileInputStream(stopFile));

    // The assertion stops the test from passing vacuously when no "doc" resource is found.
    File[] testFiles = getResources().listTestFiles(new String[]{"doc"}, true);
    assertTrue("no test file", testFiles.length > 0);
    for (File testFile : testFiles) {
      checkStopwords(filter, testFile);
    }
  }

  private void checkStopwords(WordFilter filter, File file) throws IOException, WordExtractor.ExtractionException, ConfigurationException {
    CISProperties properties = new CISProperties();
    Document document = new SingleDocument(file, new CategoryIdentifier[0]);
    Language language = getLanguage(file);
    DocumentExtractorTestAccessor extractor = new DocumentExtractorTestAccessor(document, language, filter, properties);
    StringBuilder result = new StringBuilder();
    // Each extracted word is followed by a newline, so the reference holds one surviving word per
    // line, in extraction order.
    while (extractor.hasNext()) {
      WordExtractor.ExtractedWord word = extractor.nextWord();
      result.append(word.getWord());
      result.append('\n');
    }

    UtilTest.assertEqualRef(file, result.toString(), getResources());
  }

  private static Language getLanguage(File testFile) {
    // the language code is the part of the file name between the last '_' and the last '.'
    String testFileName = testFile.getName();
    
    // For a name such as "report_en.doc", the last '_' is at index 6, so the code begins at 7. The
    // last '.' is at 9, which gives "en".
    int languageStartIndex = testFileName.lastIndexOf('_');
    if (languageStartIndex == -1) {
      // fail throws, so the code below only runs when an underscore was found.
      fail("Cannot find the language for document " + testFile);
    }
    ++languageStartIndex;

    int languageEndIndex = testFileName.lastIndexOf('.');
    if (languageEndIndex == -1) {
      // Without a '.', the code runs to the end of the name, so "report_en" also gives "en".
      languageEndIndex = testFileName.length();
    }

    Language language = Language.parseLanguage(testFileName.substring(languageStartIndex, languageEndIndex));
    // Any code that parseLanguage maps to null stops the test instead of extracting with a null
    // language.
    if (language == null) {
      fail("Unsupported language for document " + testFile);
    }
    return language;
  }
}
