package com.seldevia.cis.genyvv.genetic.classification;

import com.seldevia.cis.genyvv.Document;
import com.seldevia.cis.genyvv.DocumentSet;
import com.seldevia.cis.genyvv.DocumentSetGenerator;
import com.seldevia.cis.genyvv.FilesystemDocumentSet;
import com.seldevia.cis.genyvv.classification.ClassificationResult;
import com.seldevia.cis.genyvv.genetic.Genome;
import com.seldevia.cis.genyvv.genetic.GenomeBuilder;
import com.seldevia.cis.genyvv.genetic.taxonomy.GeneticCategory;
import com.seldevia.cis.genyvv.genetic.taxonomy.GeneticTaxonomy;
import com.seldevia.cis.genyvv.genetic.taxonomy.Keyword;
import com.seldevia.cis.genyvv.genetic.taxonomy.Pattern;
import com.seldevia.cis.genyvv.genetic.taxonomy.Sequence;
import com.seldevia.cis.genyvv.genetic.taxonomy.Threshold;
import com.seldevia.cis.genyvv.taxonomy.Category;
import com.seldevia.cis.genyvv.taxonomy.CategoryIdentifier;
import com.seldevia.cis.genyvv.taxonomy.Taxonomy;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.GenyvvTestCase;
import com.seldevia.cis.yvv.internal.classification.ClassificationProperty;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Checks that a GeneticClassifier hands back an equal but distinct taxonomy after reset or TEF
 * export, and still classifies when a listed document has no file.
 */
public class TestGeneticClassifier extends GenyvvTestCase
{    
    private CISProperties m_properties;

    @Override
    protected void doSetUp() throws Exception
    {
        // Built only while unset, so later setUp calls on the same instance keep the first
        // properties.
        if (m_properties == null)
        {
            m_properties = new CISProperties();
            String path = getResources().getTestFile("patterns.properties")
                    .getAbsolutePath();

            // Classifiers built from these properties read pattern definitions from the test copy
            // of patterns.properties.
            m_properties.setProperty_FOR_TESTS_ONLY(
                    ClassificationProperty.PATTERN_DEFINITIONS_FILE.getName(),
                    path);
        }
    }

    /**
     * Every category gets the same thresholds and genes, so categories differ only by id and name;
     * the gene arrays are shared by all of them.
     */
    private GeneticTaxonomy createTaxonomy(DocumentSet documents)
    {
        Threshold candidate = new Threshold(40);
        Threshold target = new Threshold(80);
        Keyword[] keywords = { new Keyword("word1", 90, true),
                new Keyword("word2", 20, false), };
        Sequence[] sequences = { new Sequence("phrase 1", 10, 3, false, false),
                new Sequence("phrase 2", 20, 5, true, true), };

        Pattern[] patterns = { new Pattern("pattern1", 10),
                new Pattern("pattern2", 20), };

        List<GeneticCategory> list = new ArrayList<GeneticCategory>();

        // One category per id in the document set; an empty set yields an empty taxonomy.
        for (CategoryIdentifier id : documents.getCategoryIds())
        {
            String name = documents.getCategoryName(id);
            GeneticCategory category = new GeneticCategory(id, name, candidate,
                    target, keywords, sequences, patterns);
            list.add(category);
        }

        return new GeneticTaxonomy(list.toArray(new GeneticCategory[list.size()]));
    }

    /**
     * The genome holds exactly the genes of the taxonomy, keyed by category id.
     */
    private Genome createGenome(GeneticTaxonomy taxonomy)
    {
        // Ids are filled in the iteration order of getCategories(); the array size assumes
        // getCategoryCount() matches that iteration.
        CategoryIdentifier[] ids = new CategoryIdentifier[taxonomy.getCategoryCount()];
        int index = 0;
        for (Iterator iter = taxonomy.getCategories().iterator(); iter
                .hasNext();)
        {
            Category category = (GeneticCategory) iter.next();
            ids[index] = category.getIdentifier();
            index++;
        }
        GenomeBuilder builder = new GenomeBuilder(ids);

        for (GeneticCategory category : taxonomy.getCategories())
        {
            CategoryIdentifier id = category.getIdentifier();
            for (Keyword k : category.getKeywords())
            {
                builder.addKeyword(id, k);
            }
            for (Sequence s : category.getSequences())
            {
                builder.addSequence(id, s);
            }
            for (Pattern p : category.getPatterns())
            {
                builder.addPattern(id, p);
            }
        }
        return builder.toGenome();
    }
    

    
    public void testResetLoad() throws Exception
    {
        File directory = getResources().getFile("shared/documents");
        DocumentSet documents = new FilesystemDocumentSet(directory, null);

        GeneticTaxonomy taxonomy = createTaxonomy(documents);
        Genome genome = createGenome(taxonomy);

        GeneticClassifier classifier = new GeneticClassifier(m_properties,
                2, false);
        classifier.start("Name", documents, genome);
        classifier.reset(taxonomy);
        Taxonomy loaded = classifier.load();

        // Same-object check first, so the equality below proves load() rebuilt the taxonomy rather
        // than returning the one given to reset.
        assertNotSame("same object", taxonomy, loaded);
        assertEquals("loaded is not equals", taxonomy, loaded);
    }

    public void testExportImport() throws Exception
    {
        File directory = getResources().getFile("shared/documents");
        DocumentSet documents = new FilesystemDocumentSet(directory, null);

        GeneticTaxonomy taxonomy = createTaxonomy(documents);
        Genome genome = createGenome(taxonomy);

        // export classifier
        GeneticClassifier exporter = new GeneticClassifier(m_properties,
                2, false);
        exporter.start("Name", documents, genome);
        exporter.reset(taxonomy);

        File tefFile = File.createTempFile(getClass().getName(), null);
        FileOutputStream stream = new FileOutputStream(tefFile);
        try
        {
            exporter.writeTEF(stream);
        }
        finally
        {
            // Closed before the importer reads the file, so all written bytes are on disk.
            stream.close();
        }

        // The temp file is removed only when the JVM exits.
        tefFile.deleteOnExit();

        // load classifier
        GeneticClassifier importer = new GeneticClassifier(m_properties,
                2, false);
        // A null genome means the taxonomy compared below can only come from the TEF file.
        importer.start(tefFile, documents, null);
        Taxonomy loaded = importer.load();

        assertNotSame("same object", taxonomy, loaded);
        assertEquals("loaded is not equals", taxonomy, loaded);
    }

    /**
     * Test that classification still works when a document is missing.
     */
    public void testExtractionError() throws Exception
    {
        // doc2 is missing from category 1
        File directory = DocumentSetGenerator.createDocuments(
                new String[]{ "Category1", "Category2" },
                new int[]{ 5, 5 }, getResources());
        DocumentSet documents = new FilesystemDocumentSet(directory, null);
        // Deleting after the set is built leaves a listed document with no file behind it, which
        // is the error case under test.
        File error = new File(directory, "Category1/Doc2");
        assertTrue("not found", error.exists());
        assertTrue("cannot delete", error.delete());
        // Each category's first document gets a keyword from the shared gene set, so some
        // documents can score and recall can exceed zero.
        DocumentSetGenerator.writeDocContent(directory, "Category1/Doc1",
                "word1 aaa");
        DocumentSetGenerator.writeDocContent(directory, "Category2/Doc1",
                        "word2 aaa");

        GeneticTaxonomy taxonomy = createTaxonomy(documents);
        Genome genome = createGenome(taxonomy);

        // A HashSet keeps a document listed under several categories only once.
        Collection<Document> allDocs = new HashSet<Document>();
        for (CategoryIdentifier id : documents.getCategoryIds())
        {
            allDocs.addAll(documents.getCategoryDocuments(id));
        }
        
        GeneticClassifier classifier = new GeneticClassifier(m_properties,
                2, false);
        classifier.start("Name", documents, genome);
        try
        {
            classifier.reset(taxonomy);
            ClassificationResult result = classifier.classify(allDocs);
            assertTrue("zero recall", result.getRecall() > 0.0);
            
        }
        finally
        {
            // Stopped in finally so the classifier is shut down even when the assertion fails.
            classifier.stop();
        }
    }

}
