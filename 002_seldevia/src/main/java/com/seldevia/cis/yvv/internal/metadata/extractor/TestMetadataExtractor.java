/*
 * Tests metadata extraction end to end: each test document's text is extracted and run through an
 * extractor built from parsed XML rule files, and the formatted result is compared with the
 * document's reference file. parsePlan turns rule files into one compound plan, and
 * checkMetadataExtraction runs it on one document and also rejects repeated values within a
 * metadata. The two tests differ only in which rules and documents they pair.
 */
package com.seldevia.cis.yvv.internal.metadata.extractor;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.internal.classification.ClassificationProperty;
import com.seldevia.cis.yvv.internal.classification.ClassifierUtil;
import com.seldevia.cis.yvv.internal.metadata.rule.MERuleParser;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataSource;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;
import com.seldevia.cis.yvv.metadata.MetadataExtractionPlan;
import com.seldevia.cis.yvv.metadata.MetadataExtractionResult;
import com.seldevia.cis.yvv.metadata.MetadataExtractionRule;
import com.seldevia.cis.yvv.metadata.MetadataExtractionRuleFactory;
import com.seldevia.cis.yvv.metadata.MetadataExtractor;
import com.seldevia.cis.yvv.metadata.MetadataExtractorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 *  Metadata extraction test pulling metadata from many test files, checking each
 *  result against its test reference file.
 */
public class TestMetadataExtractor extends YvvTestCase
{
	/**
	 * True only when the system property printExtractedText is set to "true"; then each document's
	 * extracted text is also written to the directory below, which is created once when the class
	 * loads.
	 */
	private static final boolean PRINT_EXTRACTED_TEXT = Boolean.getBoolean("printExtractedText");
	private static final File PRINT_EXTRACTED_TEXT_DIR = new File("c:/Temp/out");

	private static final String TEST_FILE_PREFIX = "doc";
	private static final String RULE_FILE_PREFIX = "rules";
	private static final String RULE_FILE_SUFFIX = ".xml";

	static
	{
		if(PRINT_EXTRACTED_TEXT)
		{
			PRINT_EXTRACTED_TEXT_DIR.mkdirs();
		}
	}

	private final CISProperties m_properties;

	public TestMetadataExtractor() throws Exception
	{
		m_properties = new CISProperties();
		// The validated properties are used later to extract each document's text.
		ClassificationProperty.validate(m_properties);
	}

	/**
	 *  Runs all consecutive (doc1, doc2, ..., docN) documents with matching rulesN.xml (rules1.xml, rules2.xml, ..., rulesN.xml) metadata extraction rules.
	 *  Fails if any extracted metadata is different than the one specified in the test reference file.
	 */
	public void testExtractMetadata() throws Exception
	{
		File[] testFiles = getResources().listTestFiles(new String[]{ TEST_FILE_PREFIX }, true);
		assertTrue("Test resources not found", testFiles.length != 0);

		for(File testFile : testFiles)
		{
			// Pairs docN with rulesN.xml, so several documents sharing an index, such as
			// doc1_a.txt and doc1_b.txt, use the same rule file.
			int testIndex = extractTestIndex(testFile);
			File ruleFile = getResources().getTestFile(RULE_FILE_PREFIX + testIndex + RULE_FILE_SUFFIX);
			System.out.println("Processing " + testFile.getName() + " with " + ruleFile.getName());
			MetadataExtractionPlan plan = parsePlan(ruleFile);

			checkMetadataExtraction(testFile, plan);
		}
	}

	/**
	 *  Runs all OOTB expressions (emails, SSN's, urls) on all "ootb" test files.
	 *  Fails if any extracted metadata is different than the one specified in the test reference file.
	 */
	public void testOutOfTheBoxPatterns() throws Exception
	{
		File emailFile = FileUtil.getFileFromClasspath("dar/patterns/email.xml");
		File email_extendedFile = FileUtil.getFileFromClasspath("dar/patterns/email_extended.xml");
		File ssnFile = FileUtil.getFileFromClasspath("dar/patterns/ssn.xml");
		File urlFile = FileUtil.getFileFromClasspath("dar/patterns/url.xml");

		// All four pattern files are combined into one compound rule, so every ootb document is
		// checked against all of them at once.
		MetadataExtractionPlan plan = parsePlan(emailFile, urlFile, ssnFile,email_extendedFile);

		File[] files = getResources().listTestFiles(new String[] { "ootb" }, true);
		assertTrue("Test resources not found", files.length != 0);

		for(File file : files)
		{
			System.out.println("Processing " + file.getName() + " with all OOTB pattern");
			checkMetadataExtraction(file, plan);
		}
	}

	private static int extractTestIndex(File testFile)
	{
		String testFileName = testFile.getName();
		// The index ends at the first underscore, or at the first dot if there is none:
		// doc12_en.txt gives "12" and doc3.pdf gives "3".
		int suffixIndex = testFileName.indexOf('_');
		if(suffixIndex == -1)
		{
			suffixIndex = testFileName.indexOf('.');
		}
		assertTrue("Invalid test file name (" + testFileName + ")", suffixIndex != -1);
		String testIndexString = testFileName.substring(TEST_FILE_PREFIX.length(), suffixIndex);
		try
		{
			return Integer.parseInt(testIndexString);
		}
		catch(NumberFormatException e)
		{
			fail("Invalid test index [" + testIndexString + "] in test file name (" + testFileName + ")");
			// Not reached, since fail throws; a return is still required on this path.
			return 0;
		}
	}

	private void checkMetadataExtraction(File doc, MetadataExtractionPlan plan) throws Exception
	{
		MetadataExtractorFactory factory = plan.getMetadataExtractorFactory();
		// A new extractor is created for each document from the plan's factory.
		MetadataExtractor extractor = factory.create(true);

		DocInfo docInfo = new DocInfo(doc.getAbsolutePath(), doc.getName(), UtilTest.extractLanguage(doc));
		CharBuffer buffer = ClassifierUtil.extractTextContent(doc.toURI(), m_properties);
		if(PRINT_EXTRACTED_TEXT)
		{
			FileUtil.writeFile(new File(PRINT_EXTRACTED_TEXT_DIR, this.getClass().getSimpleName() + "_extractedText_" + doc.getName() + ".txt"), buffer.toString());
		}

		// Copied into the DocInfo before extraction so rules can read them through
		// DocMetadataSet.getExtractedProperty.
		docInfo.getProperties().putAll(ClassifierUtil.getExtractedProperties());

		MetadataExtractionResult result = extractor.extractMetadata(docInfo, buffer);

		switch(result.getStatus().getStatus())
		{
		case WARNING:
			System.out.println(result.getStatusSummary());
			break;
		// Error statuses abort the test with the summary; this also keeps the missing metadata
		// collection of a failed run away from the loop below.
		case ERROR:
		case EXTRACTION_ERROR:
			throw new Exception(result.getStatusSummary());
		default:
		}

		// each metadata must not hold the same value twice
		Collection<ExtractedMetadata> collection = result.getExtractedMetadata();
		for(ExtractedMetadata metadata : collection)
		{

			// A fresh set per metadata, so the same value under two different metadata names is
			// allowed.
			Set<String> allValues = new HashSet<String>();
            for (ExtractedMetadataValue value : metadata.getValues())
			{

				String string =  value.getValue();
				if (allValues.contains(string))
                {
					fail("duplicated value for " + metadata.getName() + "  --> " + string);
                }
				allValues.add(string);
			}
		}



		UtilTest.assertEqualRef(doc, formatResult(result), getResources());
	}

	private String formatResult(MetadataExtractionResult result)
	{
		StringBuilder builder = new StringBuilder();
		for(ExtractedMetadata metadata : result.getExtractedMetadata())
		{

			builder.append("EXTRACTED: ").append(metadata.getName()).append('\n');
			for(ExtractedMetadataValue value : metadata.getValues())
			{
				ExtractedMetadataSource source = value.getSource();
				Collection<AnalysisResultPosition> positions = source.getPositions();
				// Positions print in their collection's string form, or as nothing when the source
				// has none.
				builder.append("\tValue: ").append(positions != null ? positions : "");
				builder.append("\t").append(value.getValue()).append('\n');
			}
		}
		return builder.toString();
	}

	private MetadataExtractionPlan parsePlan(File... files) throws Exception
	{
		MERuleParser parser = new MERuleParser();
		MetadataExtractionRule[] rules = new MetadataExtractionRule[files.length];

		for(int i = 0; i < files.length; i++)
		{
			// Each file is parsed into the rule at the same index, and its stream is closed even
			// when parsing throws.
			InputStream stream = new FileInputStream(files[i]);
			try
			{
				rules[i] = parser.parse(stream, "test");
			}
			finally
			{
				stream.close();
			}
		}
		// The rules are wrapped into one compound rule that becomes the plan's main rule.
		MetadataExtractionRule main = MetadataExtractionRuleFactory.createCompoundRule(rules);

		return new MetadataExtractionPlan(main);
	}

}
