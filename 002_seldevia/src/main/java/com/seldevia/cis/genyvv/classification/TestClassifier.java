/*
 * Tests the Classifier against a taxonomy built by createTaxonomy and a genome built from it by
 * createGenome. createTaxonomy makes one category per category identifier in a document set, and
 * every category shares the same thresholds, keywords, sequences and patterns. createGenome
 * registers each category's features under that category's identifier. Each test starts a
 * classifier with the documents and the genome, then resets it with the taxonomy. The tests then
 * check that load returns an equal but distinct taxonomy, that a TEF export read back by a second
 * classifier loads equal, and that classification still gives nonzero recall after one document
 * file is deleted.
 */
package com.seldevia.cis.genyvv.classification;

import com.seldevia.cis.genyvv.Document;
import com.seldevia.cis.genyvv.DocumentSet;
import com.seldevia.cis.genyvv.DocumentSetGenerator;
import com.seldevia.cis.genyvv.FilesystemDocumentSet;
import com.seldevia.cis.genyvv.genetic.Genome;
import com.seldevia.cis.genyvv.genetic.GenomeBuilder;
import com.seldevia.cis.genyvv.taxonomy.Category;
import com.seldevia.cis.genyvv.taxonomy.CategoryIdentifier;
import com.seldevia.cis.genyvv.taxonomy.Keyword;
import com.seldevia.cis.genyvv.taxonomy.Pattern;
import com.seldevia.cis.genyvv.taxonomy.Sequence;
import com.seldevia.cis.genyvv.taxonomy.Taxonomy;
import com.seldevia.cis.genyvv.taxonomy.Threshold;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.GenyvvTestCase;
import com.seldevia.cis.yvv.internal.classification.ClassificationProperty;
import com.seldevia.cis.yvv.linguistic.Language;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class TestClassifier extends GenyvvTestCase {
    /**
     * Created in doSetUp and handed to every Classifier the tests construct; it carries the path
     * of the pattern definitions file.
     */
    private CISProperties m_properties;

    @Override
    protected void doSetUp() throws Exception {
        // The null check means the properties are built and the path is set only once per test
        // instance, and later setups reuse them.
        if (m_properties == null) {
            m_properties = new CISProperties();
            String path = getResources().getTestFile("patterns.properties").getAbsolutePath();
            // The path must be in place before any test constructs a Classifier, because each
            // classifier receives these properties.
            m_properties.setProperty_FOR_TESTS_ONLY(ClassificationProperty.PATTERN_DEFINITIONS_FILE.getName(), path);
        }
    }

    private Taxonomy createTaxonomy(DocumentSet documents) {
        // Both thresholds are shared objects, so every category gets the same candidate value of
        // 40 and target value of 80.
        Threshold candidate = new Threshold(40);
        Threshold target = new Threshold(80);
        Keyword[] keywords = { new Keyword("word1", 90, true), new Keyword("word2", 20, false) };
        Sequence[] sequences = { new Sequence("phrase 1", 10, 3, false, false), new Sequence("phrase 2", 20, 5, true, true) };
        Pattern[] patterns = { new Pattern("pattern1", 10), new Pattern("pattern2", 20) };
        List<Category> list = new ArrayList<>();
        // Makes one category per identifier the document set reports, named as the set names it; a
        // set with no categories yields an empty taxonomy.
        for (CategoryIdentifier id : documents.getCategoryIds()) {
            String name = documents.getCategoryName(id);
            Category category = new Category(id, name, candidate, target, keywords, sequences, patterns);
            list.add(category);
        }
        return new Taxonomy(list.toArray( new Category[list.size()] ));
    }

    private Genome createGenome(Taxonomy taxonomy) {
        // The array is sized by getCategoryCount and filled in iteration order, so getCategories
        // must yield exactly that many categories or the index runs past the end.
        CategoryIdentifier[] ids = new CategoryIdentifier[taxonomy.getCategoryCount()];
        int index = 0;
        for (Category category : taxonomy.getCategories()) {
            ids[index] = category.getId();
            index++;
        }
        // The builder is given every identifier before any feature is added, since each add call
        // names the category it belongs to.
        GenomeBuilder builder = new GenomeBuilder( ids );
        for (Category category : taxonomy.getCategories()) {
            CategoryIdentifier id = category.getId();
            for (Keyword k : category.getKeywords()) builder.addKeyword(id, k);
            for (Sequence s : category.getSequences()) builder.addSequence(id, s);
            for (Pattern p : category.getPatterns()) builder.addPattern(id, p);
        }
        return builder.toGenome();
    }

    /**
     * Verify if the taxonomy generated from a genome and a category set
     * is the same as the original one when loaded in the classifier.
     * @throws Exception
     */
    public void testResetLoad() throws Exception {
        File directory = getResources().getFile("shared/documents");
        DocumentSet documents = new FilesystemDocumentSet(directory, Language.UNKNOWN);
        Taxonomy taxonomy = createTaxonomy(documents);
        Genome genome = createGenome(taxonomy);
        Classifier classifier = new Classifier(m_properties, 2, false);
        // start comes before reset, and load is expected to give back the taxonomy passed to
        // reset.
        classifier.start("Name", documents, genome);
        classifier.reset(taxonomy);
        Taxonomy loaded = classifier.load();
        // assertNotSame checks that load builds a new object rather than returning the reference
        // given to reset, and assertEquals then compares the contents.
        assertNotSame("same object", taxonomy, loaded);
        assertEquals("loaded is not equals", taxonomy, loaded);
    }

    /**
     * Verify if a taxonomy exportation/importation is the same as
     * the original one.
     * @throws Exception
     */
    public void testExportImport() throws Exception {
        File directory = getResources().getFile("shared/documents");
        DocumentSet documents = new FilesystemDocumentSet(directory, Language.UNKNOWN);
        Taxonomy taxonomy = createTaxonomy(documents);
        Genome genome = createGenome(taxonomy);
        // create and export a classifer
        Classifier exporter = new Classifier(m_properties, 2, false);
        exporter.start("Name", documents, genome);
        exporter.reset(taxonomy);
        // writeTEF
        File tefFile = File.createTempFile(getClass().getName(), null);
        FileOutputStream stream = new FileOutputStream( tefFile );
        try {
            exporter.writeTEF( stream );
        }
        finally {
            // Closing in finally releases the file even if writeTEF throws, and it happens before
            // the importer reads the file.
            stream.close();
        }
        // The file stays for the rest of the test and is removed only when the JVM exits.
        tefFile.deleteOnExit();
        // import it
        Classifier importer = new Classifier(m_properties, 2, false);
        // This classifier gets the written file instead of a name, a null genome and no reset, so
        // the taxonomy it loads is the one read from the exported data.
        importer.start( tefFile, documents, null);
        // compare a classifier loaded from a TEF
        Taxonomy loaded = importer.load();
        assertNotSame("same object", taxonomy, loaded);
        assertEquals("loaded is not equals", taxonomy, loaded);
    }

    /**
     * Verify if document extraction errors are ignored.
     * @throws Exception
     */
    public void testExtractionError() throws Exception {
        // Two categories with five generated documents each; paths such as Category1/Doc2 follow
        // this generator's layout.
        File directory = DocumentSetGenerator.createDocuments(
                new String[] { "Category1", "Category2" }, new int[] { 5, 5 }, getResources() );
        DocumentSet documents = new FilesystemDocumentSet(directory, Language.UNKNOWN);
        // delete a document, to cause an extract error on this document
        File error = new File(directory, "Category1/Doc2");
        // Both asserts stop the test early if the generated layout changes or the file cannot be
        // removed.
        assertTrue( "not found",  error.exists() );
        assertTrue( "cannot delete", error.delete() );
        // keywords for each category
        DocumentSetGenerator.writeDocContent( directory, "Category1/Doc1", "word1 aaa");
        DocumentSetGenerator.writeDocContent( directory, "Category2/Doc1", "word2 aaa");
        // create a classification, it should not fail
        Taxonomy taxonomy = createTaxonomy(documents);
        Genome genome = createGenome(taxonomy);
        // A HashSet counts a document that is listed under several categories only once.
        Collection<Document> allDocs = new HashSet<>();
        for (CategoryIdentifier id : documents.getCategoryIds()) {
            allDocs.addAll( documents.getCategoryDocuments(id) );
        }
        Classifier classifier = new Classifier(m_properties, 2, false);
        classifier.start( "Name", documents, genome);
        try {
            classifier.reset(taxonomy);
            ClassificationResult result = classifier.classify(allDocs);
            // the remaining documents should still be classified
            assertTrue( "zero recall", result.getRecall() > 0 );
        }
        finally {
            // stop runs in finally, so the classifier is shut down even when reset, classify or
            // the assertion fails.
            classifier.stop();
        }
    }
}
