/*
 * Tests Extractor.extractGenome on filesystem document sets, each test loading GenYVVConfiguration
 * from genyvv.properties on the classpath. The first test reads the shared documents resource
 * directory and expects exactly four keywords, word1 to word4. The second generates two categories
 * of five documents, deletes Category1/Doc2 and rewrites Doc1 in each category. It then checks
 * that extraction still finishes and yields six keywords.
 */
package com.seldevia.cis.genyvv.genetic.extraction;

import com.seldevia.cis.genyvv.DocumentSet;
import com.seldevia.cis.genyvv.DocumentSetGenerator;
import com.seldevia.cis.genyvv.FilesystemDocumentSet;
import com.seldevia.cis.genyvv.GenYVVConfiguration;
import com.seldevia.cis.genyvv.genetic.Genome;
import com.seldevia.cis.genyvv.genetic.taxonomy.Keyword;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.utiltest.GenyvvTestCase;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;

public class TestExtractor extends GenyvvTestCase
{
    /**
     * Test extraction of a genome from documents.
     */
    public void testExtractGenome() throws Exception
    {
        Properties properties = new Properties();
        // try-with-resources closes the classpath stream even when load throws.
        try (InputStream in = FileUtil.getStreamFromClasspath("genyvv.properties"))
        {
            properties.load(in);
        }
        GenYVVConfiguration configuration = new GenYVVConfiguration(properties);
        File directory = getResources().getFile("shared/documents");
        DocumentSet documents = new FilesystemDocumentSet(directory, null);
        
        Extractor extractor = new Extractor(configuration);
        Genome genome = extractor.extractGenome(documents);
        
        Collection<Keyword> keywords = genome.getAllKeywords();
        // contains relies on Keyword equality, so each expected keyword is built with the same
        // true flag the test expects the extractor to produce.
        assertEquals("length", 4, keywords.size());
        assertTrue("word1", keywords.contains(new Keyword("word1", true)));
        assertTrue("word2", keywords.contains(new Keyword("word2", true)));
        assertTrue("word3", keywords.contains(new Keyword("word3", true)));
        assertTrue("word4", keywords.contains(new Keyword("word4", true)));
    }
    
    /**
     * Test that genome extraction still works when a document is missing.
     */
    public void testExtractionError() throws Exception
    {
        Properties properties = new Properties();
        try (InputStream in = FileUtil.getStreamFromClasspath("genyvv.properties"))
        {
            properties.load(in);
        }
        GenYVVConfiguration configuration = new GenYVVConfiguration(properties);

        // doc2 is missing from category 1
        File directory = DocumentSetGenerator.createDocuments(
                new String[] { "Category1", "Category2" },
                new int[] { 5, 5 }, getResources());
        
        
        // The document set is built over the directory before Doc2 is deleted and before the Doc1
        // contents are rewritten.
        DocumentSet documents = new FilesystemDocumentSet(directory, null);
        File error = new File(directory, "Category1/Doc2");
        // Checking that the file exists first makes sure the generator really created Doc2, so the
        // deletion that follows is meaningful.
        assertTrue("not found", error.exists());
        assertTrue("cannot delete", error.delete());
        // Each Doc1 gets three distinct words, and the words differ between the two categories.
        DocumentSetGenerator.writeDocContent(directory, "Category1/Doc1",
                "aaa1 bbb1 ccc1");
        DocumentSetGenerator.writeDocContent(directory, "Category2/Doc1",
                "aaa2 bbb2 ccc2");
        
        Extractor extractor = new Extractor(configuration);
        
        Genome genome = extractor.extractGenome(documents);
        
        Collection<Keyword> keywords = genome.getAllKeywords();
        // Six is the total of the three words written into each of the two Doc1 files.
        assertEquals("length", 6, keywords.size());
    }
}
