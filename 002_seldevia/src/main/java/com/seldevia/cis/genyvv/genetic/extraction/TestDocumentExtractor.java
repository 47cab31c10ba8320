/*
 * Regression test for DocumentExtractor. For every resource test file it builds a single document
 * with no categories and extracts it with no word filter, using a language read from the file
 * name. It writes the document properties and each extracted word as text. That text is compared
 * with a stored reference for the file through UtilTest.assertEqualRef, so any change in
 * extraction output fails the test.
 */
package com.seldevia.cis.genyvv.genetic.extraction;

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

public class TestDocumentExtractor extends GenyvvTestCase
{
    public void testExtraction() throws Exception
    {
        File[] testFiles = getResources().listTestFiles();
        // Without this guard, an empty resource listing would let the loop run zero times and the
        // test would pass without checking anything.
        assertTrue("no test file", testFiles.length > 0);
        for (File testFile : testFiles)
        {
            checkExtraction(testFile);
        }
    }

    private void checkExtraction(File doc) throws WordExtractor.ExtractionException,
            IOException, ConfigurationException
    {
        // A fresh default CISProperties object is built for each document, so no settings carry
        // over between files.
        CISProperties properties = new CISProperties();

        Language language = getLanguage(doc);
        
        Document document = new SingleDocument(doc, new CategoryIdentifier[0]);
        DocumentExtractor extractor = new DocumentExtractor(document, language,
                null, properties);
        
        StringBuilder extractionResult = new StringBuilder();

        extractionResult.append("Properties: ");
        // Properties come first so the reference text has a stable layout: a properties line, then
        // a "Words:" header, then one word per line.
        appendProperties(extractionResult, extractor.getDocProperties());

        extractionResult.append("\nWords:");
        // hasNext is checked before each nextWord call, and each word is rendered through its own
        // string form on a separate line.
        while (extractor.hasNext())
        {
            WordExtractor.ExtractedWord word = extractor.nextWord();
            extractionResult.append('\n').append(word);
        }
        UtilTest.assertEqualRef(doc, extractionResult.toString(),
                getResources());
    }

    /**
     * Try to find out what is the language from the document name.
     */
    private static Language getLanguage(File testFile)
    {
        String testFileName = testFile.getName();
        // Example: for "doc_fr.txt" the last '_' is at index 3, the start moves to 4, and the last
        // '.' is at 6, so the substring "fr" is handed to Language.parseLanguage.
        int languageStartIndex = testFileName.lastIndexOf('_');
        if (languageStartIndex == -1)
        {
            // fail throws, so a name without '_' never reaches the index arithmetic below.
            fail("Cannot find the language for document " + testFile);
        }
        languageStartIndex++;
        int languageEndIndex = testFileName.lastIndexOf('.');
        if( languageEndIndex == -1)
        {
            // With no extension, everything after the last '_' is taken as the language text.
            languageEndIndex = testFileName.length();
        }
        Language language = Language.parseLanguage(testFileName.substring(languageStartIndex, languageEndIndex));
        if (language == null)
        {
            fail("Unsupported language for document " + testFile);
        }
        return language;
    }

    private void appendProperties(StringBuilder result,
            Map<String, String> properties)
    {
        result.append('{');
        List<String> keys = new ArrayList<String>(properties.keySet());
        // Keys are sorted so the output does not depend on the map's iteration order, which keeps
        // it comparable with the stored reference.
        Collections.sort(keys);
        // The flag puts ", " only between entries. For example, {a=1, b=2} is written that way,
        // and an empty map gives "{}".
        boolean first = true;
        for (String key : keys)
        {
            if (first)
            {
                first = false;
            }
            else
            {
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
