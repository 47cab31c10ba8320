/*
 * Tests the Extractor's genome extraction with a GenYVVConfiguration loaded from genyvv.properties
 * on the classpath. One test runs it on the shared document resources and expects exactly the
 * keywords word1 to word4. The other generates two categories of five documents each, deletes one
 * file and writes three distinct words into one document of each category, then expects six
 * keywords, so extraction does not stop at the missing document.
 */
package com.seldevia.cis.genyvv.extraction;

import com.seldevia.cis.genyvv.DocumentSet;
import com.seldevia.cis.genyvv.DocumentSetGenerator;
import com.seldevia.cis.genyvv.FilesystemDocumentSet;
import com.seldevia.cis.genyvv.GenYVVConfiguration;
import com.seldevia.cis.genyvv.genetic.Genome;
import com.seldevia.cis.genyvv.taxonomy.Keyword;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.utiltest.GenyvvTestCase;
import com.seldevia.cis.yvv.linguistic.Language;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;

public class TestExtractor extends GenyvvTestCase {

    public void testExtractGenome() throws Exception {
        Properties properties = new Properties();
        // try-with-resources closes the classpath stream even when load throws.
        try (InputStream in = FileUtil.getStreamFromClasspath("genyvv.properties")) {
            properties.load( in );
        }
        GenYVVConfiguration configuration = new GenYVVConfiguration(properties);
        File directory = getResources().getFile( "shared/documents" );
        DocumentSet documents = new FilesystemDocumentSet(directory, Language.UNKNOWN);
        Extractor extractor = new Extractor(configuration);
        Genome genome = extractor.extractGenome( documents );
        Collection<Keyword> keywords = genome.getAllKeywords();
        // The size check together with the four contains checks means the collection holds exactly
        // these keywords, matched by Keyword equality.
        assertEquals( "length", 4, keywords.size() );
        assertTrue( "word1", keywords.contains(new Keyword("word1", true)) );
        assertTrue( "word2", keywords.contains(new Keyword("word2", true)) );
        assertTrue( "word3", keywords.contains(new Keyword("word3", true)) );
        assertTrue( "word4", keywords.contains(new Keyword("word4", true)) );
    }

    public void testExtractionError() throws Exception {
        Properties properties = new Properties();
        try (InputStream in = FileUtil.getStreamFromClasspath("genyvv.properties")) {
            properties.load( in );
        }
        GenYVVConfiguration configuration = new GenYVVConfiguration(properties);
        File directory = DocumentSetGenerator.createDocuments(
                new String[] { "Category1", "Category2" }, new int[] { 5, 5 }, getResources()
        );
        DocumentSet documents = new FilesystemDocumentSet(directory, Language.UNKNOWN);
        // delete a document, to cause an extract error on this document
        File error = new File(directory, "Category1/Doc2");
        assertTrue( "not found",  error.exists() );
        // The missing file is meant to make extraction of that one document fail while the others
        // are still processed.
        assertTrue( "cannot delete", error.delete() );
        // keywords for each category
        DocumentSetGenerator.writeDocContent( directory, "Category1/Doc1", "aaa1 bbb1 ccc1");
        DocumentSetGenerator.writeDocContent( directory, "Category2/Doc1", "aaa2 bbb2 ccc2");
        Extractor extractor = new Extractor(configuration);
        Genome genome = extractor.extractGenome(documents);
        Collection<Keyword> keywords = genome.getAllKeywords();
        assertEquals( "length", 6, keywords.size() );
    }
}
