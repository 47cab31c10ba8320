/*
 * Runs DefaultLanguageDetector over every test resource whose name starts with
 * "language_detection_". Each detected language, or the string "null", is compared with a stored
 * reference for that file.
 */
package com.seldevia.cis.yvv.internal.linguistic.language;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.utiltest.UtilBuffer;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticProperty;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LanguageDetectionResult;
import com.seldevia.cis.yvv.linguistic.LinguisticException;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.util.buffer.BufferUtil;

import java.io.File;
import java.io.IOException;
import java.nio.CharBuffer;

public class TestDefaultLanguageDetector extends YvvTestCase {

  public void testLanguageDetection() throws Exception {
    // prepare language detector
    final CISProperties props = new CISProperties();
     
    LinguisticProperty.validate(props);
    
    final LanguageDetector languageDetector = new DefaultLanguageDetector(props);

    // get input text for test
    final CharBuffer textBuffer = UtilBuffer.createTextBuffer();

    final File[] testFiles = getResources().listTestFiles(new String[]{"language_detection_"}, true);
    // Fails at once when no resources match, so an empty run cannot pass silently.
    assertTrue("No test file", testFiles != null && testFiles.length != 0);
    
    for (final File textFile : testFiles) {
      checkLanguageDetection(textFile, languageDetector, textBuffer);
    }
  }

  private void checkLanguageDetection(final File textFile, final LanguageDetector languageDetector, final CharBuffer textBuffer) throws IOException, LinguisticException {
    // A new DocInfo is built for each file, so a language stored by detectLanguage for an earlier
    // file cannot cause detection to be skipped.
    final DocInfo UNKNOWN_DOC = new DocInfo("", "", null);

    BufferUtil.putText(FileUtil.readText(textFile), textBuffer);

    final LanguageDetectionResult result = languageDetector.detectLanguage(UNKNOWN_DOC, textBuffer);
    final ProcessingStatus status = result.getStatus();
    // An error status is rethrown as a LinguisticException, failing the test with the issue and
    // the status text.
    if (status.getStatus().isError()) {
      throw new LinguisticException(status.getIssue(), status.toString());
    }

    final Language lang = result.getDetectedLanguage();
    // A null language is mapped to "null", so texts too short for detection still have a reference
    // to compare against.
    UtilTest.assertEqualRef(textFile, lang == null ? "null" : lang.toString(), getResources());
  }
}
