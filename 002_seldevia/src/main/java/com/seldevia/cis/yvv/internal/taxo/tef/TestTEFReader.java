/*
 * Tests reading and re-writing of TEF taxonomy files through a copying reader that feeds a TEF
 * writer. Test files are found by counting up tef0.xml, tef1.xml and so on until one is missing.
 * Each output is compared with a stored reference through UtilTest.assertEqualRef. A stub pattern
 * detector is placed in the parsing parameters so the tests can assert that pattern lookups
 * happened. Every test follows the same order: readTEF, then close, then serialize the reader's
 * TEF writer.
 */
package com.seldevia.cis.yvv.internal.taxo.tef;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.internal.taxo.tef.copy.CopyTEFReader;
import com.seldevia.cis.yvv.internal.taxo.tef.copy.TEFWriter;
import com.seldevia.cis.yvv.taxo.NullCategoryReferenceFactory;
import com.seldevia.cis.yvv.taxo.PatternDetector;
import com.seldevia.cis.yvv.taxo.Root;
import com.seldevia.cis.yvv.taxo.TEFException;
import com.seldevia.cis.yvv.taxo.TEFParsingParameters;
import com.seldevia.cis.yvv.taxo.TaxoBuilder;
import com.seldevia.cis.yvv.taxo.TaxoBuilderFactory;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.InputSource;

public class TestTEFReader extends YvvTestCase
{
  /**
   * Used as the start of each numbered file name, followed by the index and .xml.
   */
  private static final String TEF_FILE_SUFFIX = "tef";

  private static final String TEF_XML_SUFFIX = ".xml";

  /**
   * Resource name of the reference for the combined test, i.e. multiple.xml.
   */
  private static final String TEF_MULTIPLE_SUFFIX = "multiple" + TEF_XML_SUFFIX;

  /**
   * Takes the place of the written TEF when reading fails, so the comparison with the reference
   * still runs.
   */
  private static final String INVALID_TEF_FORMAT = "Invalid TEF format";

  
  /**
   * Reads the test TEF files tef0.xml, tef1.xml, ..., re-writes and
   * re-reads them (and re-writes them for comparison with the result of the
   * first re-write) and compares to reference files.
   *
   * <p>Note that in the case that the TEF file is invalid, the reference
   * file must contain exactly the message "Invalid TEF format".
   */
  public void testReadingWritingTEF() throws Exception
  {
    // One detector and one parameter object serve every file, so the call count checked after the
    // loop adds up across all files.
    final PatternDetectorTest patternDetector = new PatternDetectorTest();
    final TEFParsingParameters tefParsingParameters =
      new TEFParsingParameters(null, NullCategoryReferenceFactory.SINGLETON).
        setPatternDetector(patternDetector);

    int fileIndex = 0;
    final StringBuilder fileNameBuilder = new StringBuilder();
    fileNameBuilder.append(TEF_FILE_SUFFIX).append(fileIndex).append(TEF_XML_SUFFIX);
    String testNameSuffix = fileNameBuilder.toString(); // e.g. tef0.xml
    // The loop stops at the first missing index, so with tef0, tef1 and tef3 present, tef3 is
    // never tested.
    while (getResources().existsTestFile(testNameSuffix)) {
      final File tefFile = getResources().getTestFile(testNameSuffix);
      System.out.println("Testing TEF file " + tefFile);
      final URI tefInputURI = tefFile.toURI();
      // A fresh builder and reader are made for each file, so no taxonomy carries over from one
      // file to the next.
      final CISProperties properties = new CISProperties();
      TaxoBuilder taxoBuilder = TaxoBuilderFactory.createTaxoBuilder(properties);
      CopyTEFReader tefReader = new CopyTEFReader(taxoBuilder, properties);
      TEFException tefException = null;
      String tefOutput;
      try {
        tefReader.readTEF(new InputSource(tefInputURI.toString()), tefParsingParameters);
        tefReader.close();
        tefOutput = writeTEF(tefReader.getTEFWriter());
      }
      catch (TEFException e) { // TEF file is not valid
        tefOutput = INVALID_TEF_FORMAT;
        tefException = e;
      }
      // The comparison runs for valid and invalid files alike; the parse message is printed only
      // when it fails, to explain an unexpected rejection.
      try {
        UtilTest.assertEqualRef(tefFile, tefOutput, getResources());
      }
      catch (AssertionError e) {
        if (tefException != null) { // TEF file is not valid
          System.err.println("Unexpected TEF format error:\n" + tefException.getMessage());
        }
        throw e; // throw original error
      }
      // For a valid file, the first re-write is parsed again and must give the same reference
      // text, which shows the written form reads back unchanged.
      if (tefException == null) {
        // Read the re-written TEF, check it is valid and re-write it again.
        final Reader tefInputReader = new StringReader(tefOutput);
        taxoBuilder = TaxoBuilderFactory.createTaxoBuilder(properties);
        tefReader = new CopyTEFReader(taxoBuilder, properties);
        tefReader.readTEF(new InputSource(tefInputReader), tefParsingParameters);
        tefReader.close();
        tefOutput = writeTEF(tefReader.getTEFWriter());
        UtilTest.assertEqualRef(tefFile, tefOutput, getResources());
      }
      // Clears the builder and pre-increments the index, e.g. from tef0.xml to tef1.xml.
      fileNameBuilder.setLength(0);
      fileNameBuilder.append(TEF_FILE_SUFFIX).append(++fileIndex).append(TEF_XML_SUFFIX);
      testNameSuffix = fileNameBuilder.toString(); // e.g. tef1.xml
    }

    // Fails if getPattern was never called while parsing any of the files.
    assertTrue("Expected pattern detection calls", patternDetector.getGetPatternCalls() > 0);
  }
  
  
  /**
   * Reads every numbered file into one shared reader so all taxonomies reach a single writer. It
   * then round-trips that combined output and compares the result with multiple.xml.
   */
  public void testReadingWritingMultipleTEF() throws Exception
  {
    final PatternDetectorTest patternDetector = new PatternDetectorTest();
    final TEFParsingParameters tefParsingParameters =
      new TEFParsingParameters(null, NullCategoryReferenceFactory.SINGLETON).
        setPatternDetector(patternDetector);

    int fileIndex = 0;
    final StringBuilder fileNameBuilder = new StringBuilder();
    fileNameBuilder.append(TEF_FILE_SUFFIX).append(fileIndex).append(TEF_XML_SUFFIX);
    String testNameSuffix = fileNameBuilder.toString(); // e.g. tef0.xml
    final CISProperties properties = new CISProperties();
    TaxoBuilder taxoBuilderIncremental = TaxoBuilderFactory.createTaxoBuilder(properties);
    CopyTEFReader tefReaderIncremental = new CopyTEFReader(taxoBuilderIncremental, properties);
    while (getResources().existsTestFile(testNameSuffix)) {
      final File tefFile = getResources().getTestFile(testNameSuffix);
      System.out.println("Testing TEF file " + tefFile);
      final URI tefInputURI = tefFile.toURI();
      try {
        // A TEFException is only logged, and reading goes on with the same reader.
        tefReaderIncremental.readTEF(new InputSource(tefInputURI.toString()), tefParsingParameters);
      }
      catch (TEFException e) {
        System.out.println("TEF file " + tefFile + " IS INVALID: " + e.getMessage());
      }
      fileNameBuilder.setLength(0);
      fileNameBuilder.append(TEF_FILE_SUFFIX).append(++fileIndex).append(TEF_XML_SUFFIX);
      testNameSuffix = fileNameBuilder.toString(); // e.g. tef1.xml
    }
    tefReaderIncremental.close();
    String tefOutput = writeTEF(tefReaderIncremental.getTEFWriter());

    // Read the re-written TEF, check it is valid, re-write it and compare.
    final Reader tefInputReader = new StringReader(tefOutput);
    final TaxoBuilder taxoBuilder = TaxoBuilderFactory.createTaxoBuilder(properties);
    final CopyTEFReader tefReader = new CopyTEFReader(taxoBuilder, properties);
    // Enabled only on this second reader, which parses the combined output as one document.
    tefReader.setMultipleTaxonomiesAllowed_FOR_TEST(true);
    tefReader.readTEF(new InputSource(tefInputReader), tefParsingParameters);
    tefReader.close();
    tefOutput = writeTEF(tefReader.getTEFWriter());
    UtilTest.assertEqualRef(TEF_MULTIPLE_SUFFIX, tefOutput, getResources());

    assertTrue("Expected pattern detection calls", patternDetector.getGetPatternCalls() > 0);
  }
  
  
  /**
   * Parses optionalInfo.xml through TaxoBuilder.readTEF with optional-info collection on. It then
   * writes one TAX line per taxonomy and one tab-indented CAT line per category, each carrying its
   * description, and compares that text with the reference.
   */
  public void testCollectOptionalInfo() throws Exception
  {
    final CISProperties properties = new CISProperties();
    final TEFParsingParameters params = new TEFParsingParameters(null,
      NullCategoryReferenceFactory.SINGLETON);
    params.setTEFOptionalInfoCollected(true);
    final File tefFile = getResources().getTestFile("optionalInfo.xml");
    final InputStream stream = new FileInputStream(tefFile);
    final Root root;
    try
    {
      final TaxoBuilder builder = TaxoBuilderFactory.createTaxoBuilder(properties);
      builder.readTEF(stream, params);
      root = builder.getRoot();
    }
    finally
    {
      // Closed in finally so the file stream is released even when parsing throws.
      stream.close();
    }
    final StringBuilder builder = new StringBuilder();
    for (final Taxonomy taxonomy : root.getTaxonomies())
    {
      builder.append("TAX: ").append(taxonomy.getDescription()).append('\n');
      for (final Category category : taxonomy.getCategories())
      {
        builder.append("\tCAT: ").append(category.getDescription()).append('\n');
      }
    }
    UtilTest.assertEqualRef(tefFile, builder.toString(), getResources());
  }
  

  /**
   * Serializes everything the writer holds into an in-memory buffer and returns it as a string.
   */
  private static String writeTEF(TEFWriter tefWriter) throws IOException
  {
    final StringWriter writer = new StringWriter();
    tefWriter.writeTEF(writer);
    return writer.getBuffer().toString();
  }


  /**
   * Stub detector that knows exactly one pattern name; only getPattern calls are counted,
   * isPatternDefinition calls are not.
   */
  private static class PatternDetectorTest implements PatternDetector
  {
    /**
     * Built once and wrapped as unmodifiable, so every instance shares the same map.
     */
    private static final Map<String, String> PATTERN_MAP = initPatternMap();

    private int m_getPatternCalls = 0;

    public boolean isPatternDefinition(String patternName)
    {
      return PATTERN_MAP.containsKey(patternName);
    }


    public String getPattern(String patternName)
    {
      m_getPatternCalls++;
      return PATTERN_MAP.get(patternName);
    }


    private int getGetPatternCalls()
    {
      return m_getPatternCalls;
    }
    
    
    private static Map<String, String> initPatternMap()
    {
      final Map<String, String> patternMap = new HashMap<String, String>(10);
      // The only entry: its regex matches two digits followed by a percent sign, e.g. 42%.
      patternMap.put("$PERCENTAGE", "\\d\\d%");
      return Collections.unmodifiableMap(patternMap);
    }
  }
}
