/*
 * Runs document analysis on test resource files and checks each printed result against a stored
 * reference. Each test method lists the documents named "doc<testIndex>_" and reads the document
 * index from each file name. It uses that index to find the matching plan file, then builds an
 * AnalysisPlan that fills only one stage. One DocAnalyzer is shared by all documents of a test.
 * checkAnalysis calls analyze, and printAnalysisResult then reads that same analyzer's result
 * getters to build a text summary, which UtilTest.assertEqualRef compares with the reference for
 * that document.
 */
package com.seldevia.cis.yvv.internal.analysis;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.analysis.AnalysisPlan;
import com.seldevia.cis.yvv.analysis.DocAnalyzer;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.classification.ClassificationDetails;
import com.seldevia.cis.yvv.classification.ClassificationPlan;
import com.seldevia.cis.yvv.classification.ClassificationResult;
import com.seldevia.cis.yvv.classification.details.CategoryClassificationDetails;
import com.seldevia.cis.yvv.classification.details.ClassificationDetailsVisitor;
import com.seldevia.cis.yvv.classification.details.ExpressionClassificationDetails;
import com.seldevia.cis.yvv.classification.details.TaxonomyClassificationDetails;
import com.seldevia.cis.yvv.classification.details.WeightedAtomClassificationDetails;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.DocExtractorFactory;
import com.seldevia.cis.yvv.internal.metadata.rule.MEMainRule;
import com.seldevia.cis.yvv.internal.metadata.rule.MERuleParser;
import com.seldevia.cis.yvv.metadata.MetadataExtractionPlan;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.Status;
import com.seldevia.cis.yvv.taxo.NullCategoryReferenceFactory;
import com.seldevia.cis.yvv.taxo.TEFException;
import com.seldevia.cis.yvv.taxo.TEFParsingParameters;
import com.seldevia.cis.yvv.taxo.TaxoBuilder;
import com.seldevia.cis.yvv.taxo.TaxoBuilderFactory;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;
import com.seldevia.cis.yvv.taxo.atom.WeightedAtom;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.expression.Expression;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Test cases for DocAnalyzerImpl.
 */
public class TestDocAnalyzerImpl extends YvvTestCase
{
    /**
     * Test metadata extraction.
     */
    public void testMetadataExtraction() throws Exception
    {
        // Test set 0 pairs the documents "doc0_<n>.*" with the rule files "rules0_<n>.xml", where
        // n is the document index.
        final int TEST_INDEX = 0;
        final String RULE_FILE_PREFIX = "rules";
        final String RULE_FILE_SUFFIX = ".xml";

        // Read test input files 
        File[] testDocs = listTestDocs(TEST_INDEX);
        // Without this check, a missing resource folder would give an empty array, and the loop
        // below would pass without testing anything.
        assertTrue("Test resources not found", testDocs.length != 0);

        // Prepare common configuration properties
        CISProperties properties = new CISProperties();

        // Create DocAnalyzer
        DocAnalyzer docAnalyzer = new DocAnalyzerImpl(properties);

        // Run test cases
        for (File testDoc : testDocs)
        {
            // Parse document index
            int docIndex = extractDocIndex(testDoc);

            // Read metadata extraction plan files (here we have one rule file per input doc file)
            File ruleFile = getAdditionalResourceFile(RULE_FILE_PREFIX, TEST_INDEX, docIndex, RULE_FILE_SUFFIX);

            // Prepare metadata extraction
            System.out.println("Processing " + testDoc.getName() + " for metadata extraction with " + ruleFile.getName());
            // The plan goes in the third AnalysisPlan argument and the other two are null, so this
            // run has no classification plan.
            MetadataExtractionPlan metadataExtractionplan = parseMetadataExtractionPlan(ruleFile);
            AnalysisPlan analysisPlan = new AnalysisPlan(null, null, metadataExtractionplan);

            // Check analysis
            checkAnalysis(testDoc, analysisPlan, docAnalyzer);
        }
    }

    /**
     * Test classification, and recording classification details.
     */
    public void testClassificationWithDetails() throws Exception
    {
        // Test set 1 pairs the documents "doc1_<n>.*" with the TEF files "tef1_<n>.xml".
        final int TEST_INDEX = 1;
        final String TEF_FILE_PREFIX = "tef";
        final String TEF_FILE_SUFFIX = ".xml";

        // Read test input files 
        File[] testDocs = listTestDocs(TEST_INDEX);
        assertTrue("Test resources not found", testDocs.length != 0);

        // Prepare common configuration properties
        CISProperties properties = new CISProperties();

        // Create DocAnalyzer
        DocAnalyzer docAnalyzer = new DocAnalyzerImpl(properties);

        // Run test cases
        for (File testDoc : testDocs)
        {
            // Parse document index
            int docIndex = extractDocIndex(testDoc);

            // Read TEF files (here we have one TEF file per input doc file)
            File tefFile = getAdditionalResourceFile(TEF_FILE_PREFIX, TEST_INDEX, docIndex, TEF_FILE_SUFFIX);

            // Prepare classification plan
            System.out.println("Processing " + testDoc.getName() + " for classification with " + tefFile.getName());
            // The true flag asks for classification details to be recorded, so the printed result
            // gains a "details:" section and the reference files must contain it.
            ClassificationPlan classificationPlan = parseClassificationPlan(tefFile, properties, true);
            AnalysisPlan analysisPlan = new AnalysisPlan(classificationPlan, null, null);

            // Check analysis
            checkAnalysis(testDoc, analysisPlan, docAnalyzer);
        }
    }

    // ==================================== Helper methods ====================================

    private void checkAnalysis(File testDoc, AnalysisPlan analysisPlan, DocAnalyzer docAnalyzer)
        throws ConfigurationException, IOException
    {
        // Doc info
        DocInfo docInfo = new DocInfo(testDoc.getName(), testDoc.getName(), null);

        // Doc extractor
        DocExtractor docExtractor = DocExtractorFactory.createFileExtractor(testDoc);

        // Analyze
        ProcessingStatus analysisStatus = docAnalyzer.analyze(docInfo, docExtractor, analysisPlan);

        // Analysis output
        String result = printAnalysisResult(analysisStatus, docAnalyzer);

        // Check output
        UtilTest.assertEqualRef(testDoc, result, getResources());
    }

    /**
     * The listing is filtered on a name prefix, for example testIndex 1 gives "doc1_".
     */
    private File[] listTestDocs(int testIndex) throws IOException
    {
        return getResources().listTestFiles("doc"+testIndex+"_");
    }

    /**
     * Builds the name from its parts; for example ("tef", 1, 3, ".xml") gives "tef1_3.xml".
     */
    private File getAdditionalResourceFile(String resourcePrefix, int testIndex, int docIndex, String resourceSuffix)
    {
        return getResources().getTestFile(resourcePrefix + testIndex + "_" + docIndex + resourceSuffix);
    }

    /**
     * Takes the text between the last '_' and the last '.' of the file name; for example
     * "doc1_12.txt" gives "12", so the method returns 12.
     */
    private int extractDocIndex(File testDoc)
    {
        String testDocName = testDoc.getName();

        int markerIndex = testDocName.lastIndexOf('_');
        int extensionIndex  = testDocName.lastIndexOf('.');
        // A name with no '_' or no '.' fails the test here, before substring is called.
        assertTrue("Invalid test file name (" + testDocName + ")", markerIndex != -1 && extensionIndex != -1);
        String docIndexString = testDocName.substring(markerIndex+1, extensionIndex);
        try
        {
            return Integer.parseInt(docIndexString);
        }
        catch (NumberFormatException e)
        {
            // fail throws, so the return below never runs; the compiler still needs a return
            // statement on this path.
            fail("Invalid doc index [" + docIndexString + "] in doc file name (" + testDocName + ")");
            return 0; // dead code to keep compiler happy
        }
    }

    private MetadataExtractionPlan parseMetadataExtractionPlan(File file) throws Exception
    {
        // The finally block closes the stream whether the parse succeeds or throws.
        InputStream stream = new FileInputStream(file);
        try
        {
            MERuleParser parser = new MERuleParser();
            // The parsed main rule is wrapped as the whole metadata extraction plan.
            MEMainRule rule = parser.parse(stream, "test");
            return new MetadataExtractionPlan(rule);
        }
        finally
        {
            stream.close();
        }
    }

    private ClassificationPlan parseClassificationPlan(File tefFile, CISProperties properties,
                                                       boolean classificationDetailsRecorded)
        throws ConfigurationException, IOException, TEFException, TreeDefinitionException
    {
        // The builder is created from the same properties as the analyzer, so both use one
        // configuration.
        TaxoBuilder taxoBuilder = TaxoBuilderFactory.createTaxoBuilder(properties);
        InputStream tefInputStream = new FileInputStream(tefFile);
        try
        {
            // The parsing parameters ask for optional TEF information to be collected.
            TEFParsingParameters tefParsingParameters =
                    new TEFParsingParameters(null, NullCategoryReferenceFactory.SINGLETON)
                            .setTEFOptionalInfoCollected(true);
            // The builder reads the whole TEF stream before the finally block closes it.
            taxoBuilder.readTEF(tefInputStream, tefParsingParameters);
        }
        finally
        {
            tefInputStream.close();
        }
        // complete is called after reading and before the classifier factory is created, and it
        // runs only if readTEF did not throw.
        taxoBuilder.complete();
        return new ClassificationPlan(taxoBuilder.createClassifierFactory(),
                                      classificationDetailsRecorded);
    }

    /**
     * With an error status, the output is only the issue message. Otherwise, a warning message
     * comes first, followed by five sections in a fixed order, so reordering them would break
     * every reference file.
     */
    private String printAnalysisResult(ProcessingStatus analysisStatus, DocAnalyzer docAnalyzer)
    {
        final StringBuilder resultBuilder = new StringBuilder();
        // Error statuses skip the result getters entirely, so a failed analysis cannot trip on
        // missing stage results.
        if (analysisStatus.getStatus().isError())
            resultBuilder.append(analysisStatus.getIssueMessage());
        else
        {
            // A warning still has results, so its message is printed in front of them instead of
            // replacing them.
            if (analysisStatus.getStatus() == Status.WARNING)
                resultBuilder.append(analysisStatus.getIssueMessage());

            resultBuilder.append("DocExtraction:");
            // Unlike the later stages, the extraction result is used without a null check, so a
            // non-error status is expected to always carry one.
            resultBuilder.append("\n  ").append(docAnalyzer.getDocExtractionResult());
            resultBuilder.append(
                    "\n  text length=").append(docAnalyzer.getDocExtractionResult().getExtractedTextLength());
            resultBuilder.append(
                    "\n  nb properties=").append(docAnalyzer.getDocExtractionResult().getExtractedProperties().size());

            resultBuilder.append("\n\nLanguageDetection:");
            // A stage that the plan left out prints as "null" here, and the null check below skips
            // its detail line.
            resultBuilder.append("\n  ").append(docAnalyzer.getLanguageDetectionResult());
            if (docAnalyzer.getLanguageDetectionResult() != null)
                resultBuilder.append("\n  language=").append(docAnalyzer.getLanguageDetectionResult().getDetectedLanguage());

            resultBuilder.append("\n\nClassification:");
            // The result is read once into a local because it is used several times below.
            ClassificationResult classificationResult = docAnalyzer.getClassificationResult();
            resultBuilder.append("\n  ").append(classificationResult);
            if (classificationResult != null)
            {
                resultBuilder.append("\n  category assignments=").append(classificationResult.getCategoryAssignments());
                // Details exist only when the plan asked to record them, as
                // testClassificationWithDetails does.
                if (classificationResult.getDetails() != null)
                {
                    resultBuilder.append("\n  details:\n");
                    appendClassificationDetails(classificationResult.getDetails(), resultBuilder);
                }
            }

            resultBuilder.append("\n\nEntityDetection:");
            resultBuilder.append("\n  ").append(docAnalyzer.getEntityDetectionResult());
            if (docAnalyzer.getEntityDetectionResult() != null)
                resultBuilder.append("\n  detected entities=").append(docAnalyzer.getEntityDetectionResult().getDetectedEntities());

            resultBuilder.append("\n\nMetadataExtraction:");
            resultBuilder.append("\n  ").append(docAnalyzer.getMetadataExtractionResult());
            if (docAnalyzer.getMetadataExtractionResult() != null)
                resultBuilder.append("\n  extracted metadata=").append(docAnalyzer.getMetadataExtractionResult().getExtractedMetadata());
        }

        // There is no trailing newline, so reference files must match this exact ending.
        return resultBuilder.toString();

     }

    /**
     * The visitor writes one line per node it visits, in the form "<node>: <details>". Indentation
     * marks the level: 2 spaces for a taxonomy, 4 for a category, 6 for an expression and 8 for a
     * weighted atom.
     */
    private void appendClassificationDetails(ClassificationDetails details, final StringBuilder builder)
    {
        ClassificationDetailsVisitor visitor = new ClassificationDetailsVisitor()
        {
            @Override
            protected void visitTaxonomyClassificationDetails(Taxonomy taxonomy,
                                                              TaxonomyClassificationDetails classificationDetails)
            {
                builder.append("  ").append(taxonomy).append(": ").append(classificationDetails).append('\n');
            }

            @Override
            protected void visitCategoryClassificationDetails(Category category,
                                                              CategoryClassificationDetails classificationDetails)
            {
                builder.append("    ").append(category).append(": ").append(classificationDetails).append('\n');
            }

            @Override
            protected void visitExpressionClassificationDetails(Expression expression,
                                                                ExpressionClassificationDetails classificationDetails)
            {
                builder.append("      ").append(expression).append(": ").append(classificationDetails).append('\n');
            }

            @Override
            protected void visitWeightedAtomClassificationDetails(WeightedAtom weightedAtom,
                                                                  WeightedAtomClassificationDetails classificationDetails)
            {
                builder.append("        ").append(weightedAtom).append(": ").append(classificationDetails).append('\n');
            }
        };
        // The order of the lines, and so of the reference output, is whatever order
        // visitClassificationDetails visits the nodes in.
        details.visitClassificationDetails(visitor);
    }
}
