/*
 * For every test resource file, extracts the document's properties and words with a
 * DocumentExtractor and compares the resulting text with a reference through
 * UtilTest.assertEqualRef. The language comes from the file name: the text between the last
 * underscore and the last dot. Properties are written in sorted key order, so the output does not
 * depend on the map's iteration order.
 */
package com.seldevia.cis.genyvv.extraction;

import com.seldevia.cis.genyvv.Document;
import com.seldevia.cis.genyvv.SingleDocument;
import com.seldevia.cis.genyvv.taxonomy.CategoryIdentifier;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.utiltest.GenyvvTestCase;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.yvv.extraction.WordExtractor;
import com.seldevia.cis.yvv.linguistic.Language;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TestDocumentExtractor extends GenyvvTestCase {

    public void testExtraction() throws Exception {
        File [] testFiles = getResources().listTestFiles();
        // Without this check, an empty resource directory would let the test pass without checking
        // anything.
        assertTrue("no test file",  testFiles.length > 0);
        for (File testFile : testFiles ) {
            checkExtraction(testFile);
        }
    }

    private void checkExtraction(File doc) throws WordExtractor.ExtractionException, IOException, ConfigurationException {
        CISProperties properties = new CISProperties();
        Language language = getLanguage(doc);
        // The document is given no category identifiers, and the extractor below gets a null word
        // filter and fresh properties for each file.
        Document document = new SingleDocument( doc, new CategoryIdentifier[0] );
        DocumentExtractor extractor = new DocumentExtractor( document, language, null, properties );
        StringBuilder extractionResult = new StringBuilder();
        extractionResult.append("Properties: ");
        appendProperties(extractionResult, extractor.getDocProperties() );
        extractionResult.append("\nWords:");
        // Each word is appended on its own line using its toString, in extraction order, so the
        // reference file fixes both the content and the order.
        while ( extractor.hasNext() ) {
            WordExtractor.ExtractedWord word = extractor.nextWord();
            extractionResult.append('\n').append(word);
        }
        UtilTest.assertEqualRef(doc, extractionResult.toString(), getResources());
    }

    private static Language getLanguage(File testFile) {
        String testFileName = testFile.getName();
        // get language of the document
        int languageStartIndex = testFileName.lastIndexOf('_');
        if ( languageStartIndex==-1 ) {
            // fail throws, so the increment below never runs with -1.
            TestDocumentExtractor.fail("Cannot find the language for document " + testFile );
        }
        ++languageStartIndex;
        // For example, "sample_en.txt" has its underscore at 6 and its dot at 9, so the start
        // becomes 7 and the substring is "en"; a name without a dot uses the text up to the end.
        int languageEndIndex = testFileName.lastIndexOf('.');
        if (languageEndIndex==-1) languageEndIndex = testFileName.length();
        Language language = Language.parseLanguage(testFileName.substring(languageStartIndex, languageEndIndex));
        if (language==null) TestDocumentExtractor.fail("Unsupported language for document " + testFile );
        return language;
    }

    private void appendProperties(StringBuilder result, Map<String, String> properties) {
        result.append('{');
        List<String> keys = new ArrayList<>(properties.keySet());
        // Sorting the keys makes the output independent of the map's iteration order, which keeps
        // the comparison with the reference stable.
        Collections.sort(keys);
        boolean first = true;
        for (String key : keys) {
            // Puts a separator before every entry except the first, giving output such as {a=1,
            // b=2}, and an empty map gives {}.
            if (first) {
                first = false;
            }
            else {
                result.append(", ");
            }
            String value = properties.get(key);
            result.append(key);
            result.append('=');
            result.append(value);
        }
        result.append('}');
    }

}
