package com.seldevia.cis.yvv.internal.classification;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.utiltest.Resources;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.classification.ClassificationResult;
import com.seldevia.cis.yvv.classification.Classifier;
import com.seldevia.cis.yvv.classification.ClassifierFactory;
import com.seldevia.cis.yvv.initialization.Initializer;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticProperty;
import com.seldevia.cis.yvv.status.Issue;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.Status;
import com.seldevia.cis.yvv.taxo.NullCategoryReferenceFactory;
import com.seldevia.cis.yvv.taxo.TEFParsingParameters;
import com.seldevia.cis.yvv.taxo.TaxoBuilder;
import com.seldevia.cis.yvv.taxo.TaxoBuilderFactory;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;
import com.seldevia.cis.yvv.util.buffer.DirectBufferManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Test resources are grouped by index: files named with "_tef<i>_" and ending in ".xml" define the
 * taxonomy, and the other files with that index are classified and compared with their ".ref"
 * output.
 */
public class TestClassifier extends YvvTestCase {

  /**
   * If enabled, writes the extracted text to files.
   */
  private final static boolean PRINT_EXTRACTED_TEXT = Boolean.getBoolean("printExtractedText");
  
  /**
   * Specifies where the extracted text should be written, if enabled.
   */
  private final static File PRINT_EXTRACTED_TEXT_DIR = new File("c:/Temp/out");
  
  static {
    // Boolean.getBoolean reads the system property printExtractedText, so the output directory is
    // created only when that property is "true".
    if (PRINT_EXTRACTED_TEXT) {
      PRINT_EXTRACTED_TEXT_DIR.mkdirs();
    }
  }
  
  /**
   * A TEF file index (ex: why_tef0_*.xml) is concatenated with this string
   * to form the filter used with the test resource file 
   * selection mechanism in order to retrieve the list of test input files
   * for classification.
   */
  private final static String TEF_FILE_SUFFIX = "_tef";
  
  /**
   * Same as TEF_FILE_SUFFIX but for test without stemming.
   */
  private final static String TEF_FILE_NO_STEM_SUFFIX = "_tef_nostem";

  /**
   * Combined with the TEF file filter (ex: why_tef0_<FILE-NAME>.xml) in order to
   * retrieve the list of TEF files to be used with a given list of test input files.
   */
  private final static String TEF_XML_SUFFIX = ".xml";
  
  /**
   * Text files are subsequently used as filter to decide which file should be used.
   */
  private final static String TXT_SUFFIX = ".txt";

  /** 
   * Configuration.
   */
  private final CISProperties m_cisProperties = new CISProperties();

  /**
   * An empty constructor.
   */
  public TestClassifier() throws IOException {
  }

  /**
   * Saves the default sliding window size, then inits the Classifier
   * module and this instance itself.
   */
  @Override
  protected void doSetUp() throws ConfigurationException {
    // Validation runs before the window size is read as an int.
    ClassificationProperty.validate(m_cisProperties);
    // Kept so tearDown can restore it, because checkClassification overwrites the window size for
    // every test file.
    m_defaultSlidingWindowSize = ClassificationProperty.MATCHING_WINDOW_SIZE.getIntValue(m_cisProperties);
    // Set before Initializer.initialize so initialization sees a window of 300.
    m_cisProperties.setProperty_FOR_TESTS_ONLY(ClassificationProperty.MATCHING_WINDOW_SIZE.getName(), "300");
    Initializer.initialize(m_cisProperties);
  }

  /**
   * Restores the default sliding window size, then de-inits the Classifier
   * module.
   */
  @Override
  protected void doTearDown() {
    // Restored before de-initializing, undoing both the 300 from setUp and any per-file override.
    m_cisProperties.setProperty_FOR_TESTS_ONLY(ClassificationProperty.MATCHING_WINDOW_SIZE.getName(), 
            Integer.toString(m_defaultSlidingWindowSize));
    Initializer.deInitialize();
  }

  /**
   * Runs a test classification taking as input a document on the file system.
   * @see #doTestClassification
   */
  public void testClassification() throws Throwable {
    TestDocExtractorFactory factory = new TestDocExtractorFactory() {
      public TestDocExtractor create(final File testFile) {
        return new TestDocExtractor() {      
          public boolean isTestable() {
            return true;
          }
          public String getTestDocName() {
            // The file URI serves as the document name.
            return testFile.toURI().toString();
          }
          public CharBuffer extractTextContent() {
            return ClassifierUtil.extractTextContent(testFile.toURI(), m_cisProperties);
          }        
        };
      }
    };
    // -1 runs every TEF index, starting at 0.
    doTestClassification(factory, -1);
  }

  /**
   * Runs a test classification taking as input a raw text file.
   * @see #doTestClassification
   */
  public void testTextClassification() throws Throwable {
    TestDocExtractorFactory factory = new TestDocExtractorFactory() {
      public TestDocExtractor create(final File testFile) {
        return new TestDocExtractor() {        
          public boolean isTestable() {
            // Only ".txt" files are classified here, matched case-insensitively.
            return testFile.getName().toLowerCase().endsWith(TXT_SUFFIX);
          }
          public String getTestDocName() {
            return testFile.getName();
          }
          public CharBuffer extractTextContent() throws IOException {
            String testFileTextContent = FileUtil.readText(testFile);
            return ClassifierUtil.extractTextContent(testFileTextContent, m_cisProperties);
          }
        };
      }
    };
    doTestClassification(factory, -1);    
  }
  
  /**
   * Runs a test classification taking as input a direct byte buffer loaded with
   * the raw file content.
   */
  public void testBufferClassification() throws Throwable {

    // 10,000,000 bytes is the largest file this test can load into the buffer.
    final int BUFFER_SIZE = 10000000;  // maximal file size testable
    // A single direct buffer is allocated once and reused for every file; loadBuffer resets it
    // before each use.
    final ByteBuffer BUFFER = DirectBufferManager.createDirectBuffer(BUFFER_SIZE);
    TestDocExtractorFactory factory = new TestDocExtractorFactory() {
      public TestDocExtractor create(final File testFile) {
        return new TestDocExtractor() {
          public boolean isTestable() throws ClassificationException {
            // An oversized file throws instead of returning false, so it fails the whole run
            // rather than being skipped.
            if (testFile.length() > BUFFER_SIZE) {
              throw new ClassificationException(" File too large: " + testFile.getName());
            }
            return true;
          }
          public String getTestDocName() {
            return testFile.getName();
          }
          public CharBuffer extractTextContent() throws IOException {
            byte[] testFileContent = FileUtil.readBinary(testFile);   
            loadBuffer(BUFFER, testFileContent);
            return ClassifierUtil.extractTextContent(BUFFER, getTestDocName(), 
                  m_cisProperties);
          }
        };
      }
    };    
    doTestClassification(factory, -1);    
  }
  
  /**
   * Runs a test classification where the extracted text buffer size is smaller than the
   * extracted text size.
   */
  public void testExtractedTextBufferCapacity() throws Exception {
    // The current value is saved so the finally block can put it back.
    String maxContentSizePropValue = ClassificationProperty.MAX_CONTENT_SIZE.getValue(m_cisProperties);
    // A limit of 50 is small enough that extraction of the test documents overflows its buffer.
    m_cisProperties.setProperty_FOR_TESTS_ONLY(ClassificationProperty.MAX_CONTENT_SIZE.getName(), "50");
    try {
      ExtractedTextBufferCapacityTestRun testRun = new ExtractedTextBufferCapacityTestRun();
      // The extraction status is read in the run's finally block, on the same thread that did the
      // extraction. join makes the run's fields visible here.
      Thread testRunThread = new Thread(testRun);
      testRunThread.setName("Test thread for " + this.getClass());
      testRunThread.start();
      testRunThread.join();
      // The run may throw once the buffer overflows; the status is still expected, and the
      // throwable is included only to help diagnose a failure.
      assertNotNull("Expected a buffer overflow warning (testRun.m_throwable=" + testRun.m_throwable + ")",
              testRun.m_extractionStatus);
      assertTrue("Expected a buffer overflow warning (" + 
              "testRun.m_extractionStatus=" + testRun.m_extractionStatus + ", " + 
              "testRun.m_throwable=" + testRun.m_throwable + ")", 
              testRun.m_extractionStatus.getStatus() == Status.WARNING && 
              testRun.m_extractionStatus.getIssue() == Issue.EXTRACTION_BUFFER_OVERLOAD);
    } finally {
      m_cisProperties.setProperty_FOR_TESTS_ONLY(ClassificationProperty.MAX_CONTENT_SIZE.getName(), maxContentSizePropValue);
    }
  }

  /**
   * Launches classification tests with stemming disabled.
   */
  public void testStemmingNotAllowed() throws Exception {
    // Validation runs before the current value is read.
    LinguisticProperty.validate(m_cisProperties);
    String stemmingAllowedPropValue = LinguisticProperty.STEMMING_ALLOWED.getValue(m_cisProperties);
    m_cisProperties.setProperty_FOR_TESTS_ONLY(LinguisticProperty.STEMMING_ALLOWED.getName(), "false");
    try {
      int fileIndex = 0;
      // The index starts at 0 and the loop stops at the first index with no matching files, so a
      // gap in the numbering ends the run.
      for (File[] testFiles = getResources().
                listTestFiles(new String[] {TEF_FILE_NO_STEM_SUFFIX + fileIndex + "_"}, true);
                testFiles.length > 0; 
                testFiles = getResources().
                    listTestFiles(new String[] {TEF_FILE_NO_STEM_SUFFIX + fileIndex + "_"}, true)) {          
        // TEF files must match both the index filter and ".xml"; every other file with that index
        // is a test document.
        List<File> tefFiles = Arrays.asList(getResources().
                    listTestFiles(new String[] {TEF_FILE_NO_STEM_SUFFIX + fileIndex + "_", 
                      TEF_XML_SUFFIX}, Resources.FilterOperator.AND, true));
        if (tefFiles.size() == 0) {
          fail("No TEF file for index " + fileIndex);
        }
        ClassifierFactory classifierFactory = null;
        try {
          classifierFactory = createClassifierFactory(tefFiles);
        } catch (TreeDefinitionException e) {
          // A TreeDefinitionException is an expected outcome when a ".ref" file exists for the
          // first TEF file. The factory then stays null and that index's documents are skipped;
          // otherwise the exception is rethrown.
          if (getResources().existsTestFile(tefFiles.get(0).getName() + ".ref")) {
            UtilTest.assertEqualRef(tefFiles.get(0), e.toString(), getResources());
          } else {
            throw e;
          }
        }
        if (classifierFactory != null) {
          Classifier classifier = classifierFactory.create();          
          for (File testFile : testFiles) {
            // The index listing also returns the TEF files themselves, so they are excluded here.
            if (!tefFiles.contains(testFile)) {
              URI testDocUri = testFile.toURI();
              DocInfo testDocInfo = new DocInfo(testFile.getAbsolutePath(), testFile.getName(), 
                      UtilTest.extractLanguage(testFile));
              CharBuffer textContent = ClassifierUtil.extractTextContent(testDocUri, m_cisProperties);
              checkClassification(classifier, testDocInfo, textContent, testFile);        
            }	
          }
        }        
        fileIndex += 1;
      }
    } finally {
      m_cisProperties.setProperty_FOR_TESTS_ONLY(LinguisticProperty.STEMMING_ALLOWED.getName(), 
              stemmingAllowedPropValue);
    }        
  }

  /**
   * The default sliding window size which will be used for each batch of test classification.
   * It can be changed (ie overriden) within individual testing (without having to be reset
   * afterwards).
   */
  private int m_defaultSlidingWindowSize;

  /**
   * Classifies a list of test files, with the corresponding TEF file. Each TEF file is loaded
   * once. Classification result is checked against a reference for each file.
   * <ol>
   *  <li> Let S be a regex of the form "_tef<i>_", <i> being an integer</li>
   *  <li> a TEF file is a list of files whose names matche the regex <code>S*.xml</code>
   *  (regex is denoted by an "*" in front of the word).</li>
   *  <li> <code>TEF<i></code> the TEF file with index <i>i</i> (ex: for i=0, TEF<i> is
   *  <code>S0_ATG.xml</code>)</li>
   *  <li>test files for TEF<i> are all the remaining files in the directory which also match
   *  the regex S and which the extractor considers testable. Other files are ignored.</li>
   * </ol>
   * @param testFileIndexOnly The only TEF file index to test, or -1 for all of them.
   */
  private void doTestClassification(TestDocExtractorFactory testDocExtractorFactory, int testFileIndexOnly) throws Throwable {
    if (testFileIndexOnly != -1) {
      System.out.println("\n==== Running only test file index=" + testFileIndexOnly + " =====\n");  
    }
    int fileIndex = testFileIndexOnly == -1 ? 0 : testFileIndexOnly;
    // The trailing underscore keeps the filter for index 1, "_tef1_", from being a substring of
    // "_tef10_".
    File[] testFiles = getResources().listTestFiles(new String[] {TEF_FILE_SUFFIX + fileIndex + "_"}, true);
    while (testFiles.length > 0) {            
      List<File> tefFiles = Arrays.asList(getResources().
              listTestFiles(new String[] {TEF_FILE_SUFFIX + fileIndex + "_", TEF_XML_SUFFIX}, 
              Resources.FilterOperator.AND, true));
      if (tefFiles.size() == 0) {
        fail("No TEF file for index " + fileIndex);
      }
      try {
        ClassifierFactory classifierFactory = null;
        try {
          classifierFactory = createClassifierFactory(tefFiles);
        } catch (TreeDefinitionException e) {
          if (getResources().existsTestFile(tefFiles.get(0).getName() + ".ref")) {
            UtilTest.assertEqualRef(tefFiles.get(0), e.toString(), getResources());
          } else {
            throw e;
          }
        }
        if (classifierFactory != null) {
          Classifier classifier = classifierFactory.create();
          for (File testFile : testFiles) {
            // The extractor is created for every listed file, but it is used only for files that
            // are not TEF files.
            TestDocExtractor testDocExtractor = testDocExtractorFactory.create(testFile);
            if (!tefFiles.contains(testFile)) {
              // isTestable may throw instead of returning false, as the buffer extractor does for
              // oversized files.
              if (testDocExtractor.isTestable()) {
                System.out.println("Testing " + testFile.getName());
                DocInfo testDocInfo = new DocInfo(testDocExtractor.getTestDocName(), 
                          testDocExtractor.getTestDocName(), UtilTest.extractLanguage(testFile));
                CharBuffer textContent = testDocExtractor.extractTextContent();
                if (PRINT_EXTRACTED_TEXT) {
                  // One file per index, rewritten for each document, so only the last document's
                  // text of that index remains.
                  FileUtil.writeFile(new File(PRINT_EXTRACTED_TEXT_DIR, 
                    "TestClassifier_extractedText_" + fileIndex + ".txt"), textContent.toString());
                }
                checkClassification(classifier, testDocInfo, textContent, testFile);
              }
            }
          }
        }
        // With a single index requested, the loop ends after that index.
        if (testFileIndexOnly == -1) {
          fileIndex += 1;
          testFiles = getResources().listTestFiles(new String[] {TEF_FILE_SUFFIX + fileIndex + "_"}, true);
        } else {
          break;
        } 
      } catch (Throwable ex) {
        // Turned off while the buffer-capacity run is active, where failures are expected.
        if (m_printErrorContext) {
          System.err.println("While testing with file(s) " + tefFiles);
        }
        throw ex;
      }
    }
  }
  
  private boolean m_printErrorContext = true;

  /**
   * Loads the file content into the buffer and makes it ready to be read.
   */
  private void loadBuffer(ByteBuffer byteBuffer, byte[] testFileContent) {
    // clear resets position and limit before put writes from 0. For a 1200-byte file, reading then
    // sees position 0 and limit 1200, and leftover bytes from a larger earlier file stay outside
    // the limit.
    byteBuffer.clear();
    byteBuffer.put(testFileContent);
    byteBuffer.position(0);
    byteBuffer.limit(testFileContent.length);
  }

  /**
   * Creates a classifier with the given TEF.
   */
  private ClassifierFactory createClassifierFactory(List<File> tefFiles) throws Exception {
    TaxoBuilder taxoBuilder = TaxoBuilderFactory.createTaxoBuilder(m_cisProperties);
    TEFParsingParameters tefParsingParameters = new TEFParsingParameters(null, NullCategoryReferenceFactory.SINGLETON);
    for (File tefFile : tefFiles) {
      // All TEF files go into one builder. complete is called once, after the last readTEF and
      // before the factory is created.
      taxoBuilder.readTEF(tefFile.toURI(), tefParsingParameters);
    }
    taxoBuilder.complete();
    return taxoBuilder.createClassifierFactory();
  }

  /**
   * Runs testBufferClassification on its own thread and records what it threw and the extraction
   * status it left.
   */
  private class ExtractedTextBufferCapacityTestRun implements Runnable {
    
    private Throwable m_throwable = null;
    private ProcessingStatus m_extractionStatus = null;

    public void run() {
      try {
        // The flag is shared with doTestClassification and is restored in the finally block even
        // if the run throws.
        m_printErrorContext = false;
        testBufferClassification();
      } catch (Throwable t) {
        m_throwable = t;
      } finally {
        // The status is collected whether or not the run threw.
        m_extractionStatus = ClassifierUtil.getExtractionStatus();
        m_printErrorContext = true;
      }
    }
    
  }
  
  /**
   * Extracts the text content of a test document.
   */
  private static interface TestDocExtractor {
    
    /**
     * Tells if this is testable. In general, we test based on the file name extension.
     */
    boolean isTestable() throws Exception;
    
    /**
     * Retrieves the test document unique name.
     */
    String getTestDocName() throws Exception;

    /**
     * Extracts the document text content. 
     */
    CharBuffer extractTextContent() throws Exception;
  }
  
  private static interface TestDocExtractorFactory {    
    TestDocExtractor create(File testFile);
  } 
      
  /**
   * Runs a classification and compares the atom hits and category assignments
   * against the reference output of the test file.
   */
  private void checkClassification(Classifier classifier, DocInfo docInfo, 
          CharBuffer textContent, File testFile) throws IOException {

    // The window size may be overridden per test file, falling back to the default saved in setUp.
    // It stays set until the next file or tearDown.
    int slidingWindowSize = UtilTest.extractSlidingWindowSize(testFile, m_defaultSlidingWindowSize);
    m_cisProperties.setProperty_FOR_TESTS_ONLY(ClassificationProperty.MATCHING_WINDOW_SIZE.getName(), 
            Integer.toString(slidingWindowSize));

    ClassificationResult result = classifier.classify(docInfo, textContent);

    // Any status other than SUCCESS, warnings included, fails the test with the status details.
    if (!Status.SUCCESS.equals(result.getStatus().getStatus())) {
      throw new IllegalStateException("Issue file=" + testFile +
              " module=" + result.getStatus().getModule() +
              " type=" + result.getStatus().getIssue() +
              " message=" + result.getStatus().getIssueMessage(), result.getStatus().getCause());
    } 

    StringBuilder classificationOutput = new StringBuilder(200);
    // The cast requires the factory to produce a ClassifierImpl; any other Classifier throws
    // ClassCastException.
    classificationOutput.append("Atom hits:\n").append(((ClassifierImpl)classifier).getBEHitsAsString(true)).append("\n");
    classificationOutput.append("Category assignments:\n").append(result.getCategoryAssignments()).append("\n");

    UtilTest.assertEqualRef(testFile, classificationOutput.toString(), getResources());
  }
  
}
