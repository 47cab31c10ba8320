/*
 * Runs a mass classifier over the test documents once for each numbered taxonomy resource (tef0,
 * tef1, … up to the first missing index) and compares each step's output with stored reference
 * resources. doSetUp and doTearDown wrap every test in Initializer.initialize and deInitialize.
 * For each taxonomy, one classifier and one in-memory writer are reused through a fixed sequence
 * of steps: the initial definition (.0), a first classify (.1), a swapped definition (.2), a
 * rejected or accepted definition (.3), TEF output (.4), and a cleared definition (.5). Each step
 * depends on the definition the previous step left in place.
 */
package com.seldevia.cis.yvv.internal.classification;

import com.seldevia.cis.service.internal.adapter.mockup.filesystem.FsClassificationWriter;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.classification.MassClassifier;
import com.seldevia.cis.yvv.classification.MassClassifier.AT;
import com.seldevia.cis.yvv.classification.MassClassifier.CategoryDefinition;
import com.seldevia.cis.yvv.classification.MassClassifier.DocId;
import com.seldevia.cis.yvv.classification.MassClassifier.Factory;
import com.seldevia.cis.yvv.classification.MassClassifierFactory;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.DocExtractorFactory;
import com.seldevia.cis.yvv.initialization.Initializer;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.taxo.NullCategoryReferenceFactory;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Exercises the MassClassifier class.
 */
public class TestMassClassifier extends YvvTestCase
{
    /**
     * Created only when still null, so one properties object is reused by later setups on the same
     * test instance and then passed to both Initializer and the classifier factory.
     */
    private CISProperties m_properties;

    //--------------------------------------------------------------------------
    // JUnit

    protected void doSetUp() throws IOException, ConfigurationException
    {
        // ensure configuration is loaded
        if (m_properties == null)
            m_properties = new CISProperties();

        // Must run before MassClassifierFactory.create is called; doTearDown undoes it after each
        // test.
        Initializer.initialize(m_properties);

    }

    protected void doTearDown()
    {
        // Paired with the initialize call in doSetUp.
        Initializer.deInitialize();
    }

    //--------------------------------------------------------------------------
    // Test cases

    public void testMassClassification()
            throws Exception
    {
        // Only ADDITIONAL_AT is handed to the classifier through ADDITIONAL_ATS. TEF_AT and
        // UNDEFINED_AT are used later only inside category definitions, to test how the classifier
        // handles values it was not given.
        final AT TEF_AT = Factory.createKeyword("environment", 80, true);
        final AT ADDITIONAL_AT = Factory.createKeyword("additionalAT", 100, false);
        final Collection<AT> ADDITIONAL_ATS = Arrays.asList(ADDITIONAL_AT);
        final AT UNDEFINED_AT = Factory.createKeyword("undefinedAT", 100, false);

        // Retrieve documents
        final File[] docFiles = getResources().listTestFiles(new String[] {"tef"}, false);
        assertNotSame("Unexpected doc file count", 0, docFiles.length);
        // One provider is created per document file, in the order listTestFiles returned them.
        final Collection<MassClassifier.DocProvider> docProviders = createDocProviders(docFiles);
        // Each provider returns itself as its id, so these ids are the same objects as the
        // providers.
        final Collection<DocId> docIds = getDocIds(docProviders);

        // Classify documents with each taxonomy available in the resources
        int tefIndex = 0;
        // Taxonomy resources are probed by consecutive index. The loop ends at the first index
        // with no file, so a gap (for example tef0 and tef2 but no tef1) skips every index after
        // the gap.
        while (true)
        {
            String tefName = "tef" + tefIndex;
            final File[] tefFiles = getResources().listTestFiles(new String[] {tefName}, true);
            if (tefFiles.length == 0)
            {
                break;
            }
            // Each index must match exactly one resource file; two files for the same index fail
            // here.
            assertEquals("Unexpected TEF file count (tefIndex=" + tefIndex + ")", 1, tefFiles.length);
            final File tefFile = tefFiles[0];
            // The document language comes from the taxonomy file, not from the documents.
            final Language docsLanguage = UtilTest.extractLanguage(tefFile);

            // Output goes to a StringWriter so each step's text can be read back and compared with
            // a reference.
            final StringWriter outputWriter = new StringWriter();
            final FsClassificationWriter classifWriter = new FsClassificationWriter(outputWriter, true, true);
            // The same document providers and additional values are reused for every taxonomy in
            // the loop.
            final MassClassifier classifier = MassClassifierFactory.create(tefFile,
                    NullCategoryReferenceFactory.SINGLETON, docProviders,
                    docsLanguage, ADDITIONAL_ATS,
                    1, false, classifWriter, m_properties);
            try
            {

            // classify with no category definitions
            Category category = (Category) ((Taxonomy) classifier.getRoot().getTaxonomies().get(0)).getCategories().get(0);
            // The first category of the first taxonomy is the one whose definition every later
            // step changes.
            CategoryDefinition categoryDefinition = classifier.getCategoryDefinition(category);
            {
                // A null definition is turned into fixed text so the .0 reference can record that
                // case.
                String categoryDefinitionStr = categoryDefinition == null ? "No category definition" : categoryDefinition.toString();
                UtilTest.assertEqualRef(tefFile.getName() + ".0", categoryDefinitionStr, getResources());
            }
            // The writer is flushed before the buffer is read, so the .1 comparison sees the whole
            // output.
            classifier.classify(docIds);
            classifWriter.flush();
            UtilTest.assertEqualRef(tefFile.getName() + ".1", outputWriter.toString(), getResources());

            // classify using programmatically generated category definitions
            final CategoryDefinition additionalCategoryDefinition =
                    Factory.createCategoryDefinition(Arrays.asList(ADDITIONAL_AT), 10, 20);
            // This replaces the definition on the same classifier, and the next classify uses it.
            classifier.changeCategoryDefinition(category, additionalCategoryDefinition);

            // The buffer is cleared so that reference .2 holds only this run's output, not the .1
            // text.
            outputWriter.getBuffer().setLength(0);
            classifier.classify(docIds);
            classifWriter.flush();
            UtilTest.assertEqualRef(tefFile.getName() + ".2", outputWriter.toString(), getResources());

            // classify using same programmatically generated category definitions with TEF Atoms (expected to fail)
            String result;
            // Either the classify output or the exception text is stored as the result, so the .3
            // reference decides which outcome counts as correct.
            try
            {
                final CategoryDefinition tefCategoryDefinition =
                        Factory.createCategoryDefinition(Arrays.asList(TEF_AT), 10, 20);
                classifier.changeCategoryDefinition(category, tefCategoryDefinition);

                outputWriter.getBuffer().setLength(0);
                classifier.classify(docIds);
                classifWriter.flush();
                result = outputWriter.toString();
            }
            catch (IllegalArgumentException e)
            {
                result = e.toString();
            }
            UtilTest.assertEqualRef(tefFile.getName() + ".3", result, getResources());

            // write out TEF
            final ByteArrayOutputStream tefWriter = new ByteArrayOutputStream();
            // The TEF is written after step .3, so it reflects whatever definition is in effect at
            // that point. The bytes are decoded as UTF-8 before comparison.
            classifier.writeTEF(tefWriter);
            UtilTest.assertEqualRef(tefFile.getName() + ".4", new String(tefWriter.toByteArray(), "utf-8"), getResources());

            // reclassify after changing category definition to unknown AT (expected to fail)
            System.out.println("The following error is expected.");
            // UNDEFINED_AT was never given to the classifier, so changeCategoryDefinition must
            // throw IllegalArgumentException. The fail call raises an assertion error, which this
            // catch does not catch.
            try
            {
                final CategoryDefinition numericCategoryDefinition =
                        Factory.createCategoryDefinition(Arrays.asList(UNDEFINED_AT), 10, 20);
                classifier.changeCategoryDefinition(category, numericCategoryDefinition);
                fail("Expected an exception for undefined Atom");
            }
            catch (IllegalArgumentException e)
            {
            }

            // clear category definition and reclassify with no category definitions
            // (then, nothing is expected to be classified)
            classifier.clearCategoryDefinition(category);
            // With the definition cleared, reference .5 is expected to record that nothing is
            // classified.
            outputWriter.getBuffer().setLength(0);
            classifier.classify(docIds);
            classifWriter.flush();
            UtilTest.assertEqualRef(tefFile.getName() + ".5", outputWriter.toString(), getResources());

            }
            finally
            {
                // Runs even when a step fails, so each taxonomy's classifier is shut down and its
                // writer closed before the next index.
                classifier.shutdown();
                classifWriter.close();
            }
            ++tefIndex;
        }

        // TEF index 0 is expected
        if (tefIndex == 0)
            fail("No TEF found for index 0");
    }

    //--------------------------------------------------------------------------
    // Fixtures

    private static Collection<MassClassifier.DocProvider> createDocProviders(File[] docFiles)
    {
        // The list is presized to the file count; an empty array gives an empty collection.
        final Collection<MassClassifier.DocProvider> docProviders = new ArrayList<MassClassifier.DocProvider>(docFiles.length);
        for (File docFile : docFiles)
        {
            docProviders.add(new DocProvider(docFile));
        }
        return docProviders;
    }

    private static Collection<DocId> getDocIds(Collection<MassClassifier.DocProvider> docProviders)
    {
        // Collects ids in provider order so that docIds and docProviders line up.
        final Collection<DocId> docIds = new ArrayList<DocId>(docProviders.size());
        for (MassClassifier.DocProvider docProvider : docProviders)
        {
            docIds.add(docProvider.getDocId());
        }
        return docIds;
    }

    /**
     * Serves as both provider and id, keyed only by its file.
     */
    private static class DocProvider
            implements MassClassifier.DocProvider, MassClassifier.DocId
    {
        private final File m_docFile;

        private DocProvider(File docFile)
        {
            m_docFile = docFile;
        }

        public DocId getDocId()
        {
            return this;
        }

        public DocExtractor getDocExtractor()
        {
            // A new extractor is created on every call rather than cached.
            return DocExtractorFactory.createFileExtractor(m_docFile);
        }

        public boolean equals(Object o)
        {
            // Equality and hashCode both use only the file, so two providers for the same file are
            // equal ids. The argument must be a DocProvider: the assert checks this only when
            // assertions are enabled, and otherwise the cast does.
            assert o instanceof DocProvider;
            return m_docFile.equals(((DocProvider) o).m_docFile);
        }

        public int hashCode()
        {
            return m_docFile.hashCode();
        }

        public String toString()
        {
            // Uses the bare file name, without its directory.
            return m_docFile.getName();
        }
    }
}
