/*
 * Runs an end-to-end classification test against the file-system adapter. It prepares a taxonomy
 * snapshot, a folder of test documents and a docset properties file, starts a CISServer and a
 * client on the configured port, and asks the server to synchronize the docset. The test class is
 * also the docset execution listener, passed in through ListeningContentFactory. Completion is
 * signalled by a call to receiveExecutionTerminated, which sets m_docProcessingComplete and
 * notifies the test thread waiting on the same monitor. Afterwards each document's assignment file
 * is compared with its reference file. setUpDocSetAndTaxonomy must run before the server starts,
 * because it writes the files the server is pointed at.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.command.CommandFactory;
import com.seldevia.cis.service.internal.adapter.listener.DocSetExecutionListener;
import com.seldevia.cis.service.internal.adapter.listener.ListeningContentFactory;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentUpdater;
import com.seldevia.cis.service.internal.docstatus.NullStatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.server.CISClient;
import com.seldevia.cis.service.server.CISServer;
import com.seldevia.cis.service.server.CISServerFactory;
import com.seldevia.cis.service.server.NullServerListener;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.cis.utiltest.UtilTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class TestClassificationWithFileSystem
  extends ServiceTestCase
  implements DocSetExecutionListener {

  /**
   * Taken from FsDocSetExecution so this test and that class use one docset directory;
   * setUpDocSetAndTaxonomy empties it before each run.
   */
  public static final File TMP_DOCSETS_DIR = FsDocSetExecution.TMP_DOCSETS_DIR;

  /**
   * Keys of the docset properties file written by setUpDocSetAndTaxonomy; every value is stored as
   * a string, with booleans written through Boolean.toString.
   */
  public static final String PROP_DOCSET_NAME = "docsetName";
  public static final String PROP_DOCS_DIR = "docsDir";
  public static final String PROP_IS_QUEUE_BOUND_DOCSET = "isQueueBoundDocset";
  public static final String PROP_IS_DEFAULT_DOCSET = "defaultDocset";
  public static final String PROP_TAXONOMY_IDS = "taxonomyIds";
  public static final String PROP_EXECUTION_MODE = "executionMode";
  public static final String PROP_IS_SCHEDULABLE = "isSchedulable";
  public static final String PROP_RUN_INTERVAL_MILLIS = "runIntervalMillis";
  public static final String PROP_RUN_OWNER = "runOwner";

  private static final String TEST_NAME = TestClassificationWithFileSystem.class.getSimpleName();

  private final CISProperties m_cisProperties = new CISProperties();
  private final File m_tmpDocbaseDir = new File(getResources().getTmpDir(), "FS/docs");
  private final File m_tmpAssignDir = new File(getResources().getTmpDir(), "FS/assignments");

  private File m_docSetFile;
  private Map<String,String> m_expectedCategoryAssignmentsPerDoc;
  /**
   * Written by receiveExecutionTerminated and read by waitAndCheckCategoryAssignments, both
   * synchronized on this instance.
   */
  private boolean m_docProcessingComplete;

  public TestClassificationWithFileSystem()
    throws IOException {
    // Created up front so the assignment directory exists before FsCategoryAssignManager is handed
    // it.
    m_tmpAssignDir.mkdirs();
  }

  public void testDocsetClassification()
    throws Exception
  {
    System.out.println("\n\nTestClassificationWithFileSystem.testDocsetClassification initializing...");

    // Index 0 selects the TEF0.xml taxonomy and a docset file name ending in _docset0.txt.
    setUpDocSetAndTaxonomy(0);
    
    System.out.println("TestClassificationWithFileSystem.testDocsetClassification starting server...");
    
    FsCategoryAssignManager assignManager = new FsCategoryAssignManager(true, m_tmpAssignDir);
    ContentUpdater contentUpdater = new FsContentUpdater(assignManager, null, null, new NullStatusKeeper());
    File dataSyncDir = new File(getResources().getTmpDir(), "syncdata");
    // This is the same syncdata directory that setUp copied the taxonomy snapshot into, and the
    // snapshot's file name is the taxonomy id written in the docset file.
    ContentFactory fsActualFactory = new FsContentFactory(m_cisProperties, dataSyncDir, contentUpdater);
    // Passing this test as the listener lets the wrapped factory report docset execution events to
    // receiveExecutionStarting and receiveExecutionTerminated.
    ContentFactory contentFactory = new ListeningContentFactory(fsActualFactory, null, this);
    CISServer server = CISServerFactory.create(
      contentFactory, m_cisProperties, new NullServerListener());
    server.start();
    System.out.println("TestClassificationWithFileSystem.testDocsetClassification starting client...");
    // The client connects to the port read from the same properties the server was created with.
    CISClient client = new CISClient("localhost", ServerProperty.SERVER_PORT.getIntValue(m_cisProperties));
    client.start();

    try {

      System.out.println("TestClassificationWithFileSystem.testDocsetClassification processing the docset...");
      // Cleared before the command is sent, so only a termination reported for this run counts as
      // completion.
      m_docProcessingComplete = false;
      client.sendCommand(CommandFactory.createSynchronizeDocSetCommand(m_docSetFile.getAbsolutePath(), true));

      waitAndCheckCategoryAssignments(assignManager);

    } finally {
      // Runs even when the command or the checks fail, so the server and client are stopped either
      // way.
      server.stop();
      client.stop();
    }
  }

  private void setUpDocSetAndTaxonomy(int docSetIndex)
    throws IOException, ConfigurationException {
    
    // If the properties do not validate, this throws ConfigurationException before any file is
    // touched.
    ServerProperty.validate(m_cisProperties);

    File dataSyncDir = new File(getResources().getTmpDir(), "syncdata");
    dataSyncDir.mkdirs();

    File tefFile = getResources().getTestFile("TEF" + docSetIndex + ".xml");
    // The snapshot keeps the TEF file's name, and that name is also written below as the taxonomy
    // id.
    File taxoSnapshotFile = new File(dataSyncDir, tefFile.getName());
    FileUtil.copyFile(tefFile, taxoSnapshotFile);

    // Deletes files left from a previous run so the final check compares only the documents copied
    // now; listFiles covers only direct entries of the folder.
    if (m_tmpDocbaseDir.isDirectory()) {
      for (File file : m_tmpDocbaseDir.listFiles()) {
        file.delete();
      }
    } else {
      m_tmpDocbaseDir.mkdirs();
    }

    File[] testDocFiles = getResources().listTestFiles(new String[] {"doc"}, true);
    // With no test documents the run would verify nothing, so it fails here instead.
    assertTrue("No test documents found", testDocFiles.length > 0);
    
    m_expectedCategoryAssignmentsPerDoc = new HashMap<String,String>();
    
    for (File testDocFile : testDocFiles) {
      File tmpDocFile = new File(m_tmpDocbaseDir, testDocFile.getName());
      FileUtil.copyFile(testDocFile, tmpDocFile);
      m_expectedCategoryAssignmentsPerDoc.put(
        tmpDocFile.getAbsolutePath(),
        tmpDocFile.getAbsolutePath() + ": " +
        "[Web Content Management Suite(100)] " +
        "[Web Publisher(50)]");
    }

    // Emptied the same way, so the docset directory holds only this run's docset file.
    if (TMP_DOCSETS_DIR.isDirectory()) {
      for (File file : TMP_DOCSETS_DIR.listFiles()) {
        file.delete();
      }
    } else {
      TMP_DOCSETS_DIR.mkdirs();
    }
    // For index 0 the name is TestClassificationWithFileSystem_docset0.txt, and the same name is
    // stored as the docset name.
    File tmpDocSetFile = new File(TMP_DOCSETS_DIR, TEST_NAME + "_docset" + docSetIndex + ".txt");

    Properties props = new Properties();
    props.setProperty(PROP_DOCSET_NAME, tmpDocSetFile.getName());
    props.setProperty(PROP_DOCS_DIR, m_tmpDocbaseDir.getAbsolutePath());
    props.setProperty(PROP_IS_QUEUE_BOUND_DOCSET, Boolean.FALSE.toString());
    props.setProperty(PROP_IS_DEFAULT_DOCSET, Boolean.FALSE.toString());
    props.setProperty(PROP_TAXONOMY_IDS, taxoSnapshotFile.getName());
    props.setProperty(PROP_EXECUTION_MODE, ExecutionMode.TEST.toString());
    props.setProperty(PROP_IS_SCHEDULABLE, Boolean.FALSE.toString());
    props.setProperty(PROP_RUN_INTERVAL_MILLIS, "0");
    props.setProperty(PROP_RUN_OWNER, "UnitTest");
    // The stream is closed in finally, so a failing store still releases the file.
    FileOutputStream out = new FileOutputStream(tmpDocSetFile);
    try {
      props.store(out, "");
    } finally {
      out.close();
    }

    // Assigned only after the file is fully written; the test later sends this path in the
    // synchronize command.
    m_docSetFile = tmpDocSetFile;
  }

  private synchronized void waitAndCheckCategoryAssignments(FsCategoryAssignManager assignManager)
    throws InterruptedException, IOException { 

    if (!m_docProcessingComplete) {
      System.out.println("TestClassificationWithFileSystem.testDocsetClassification waiting completion...");
      // If the callback already ran, the flag is true and the wait is skipped, so an early notify
      // is not lost. Otherwise wait releases this monitor so receiveExecutionTerminated can enter,
      // and it returns after notify or after about 15 seconds; without a reported termination the
      // assertion fails with Timeout.
      wait(15000L);
      assertTrue("Timeout", m_docProcessingComplete);
    }

    System.out.println("TestClassificationWithFileSystem.testDocsetClassification checking category assignments...");
    for (File doc : m_tmpDocbaseDir.listFiles()) {
      // Each document's assignments are expected in the assignment directory under its file name
      // plus ASSIGN_SUFFIX, and are compared with the reference file named after the document.
      File catAssign = new File(m_tmpAssignDir, doc.getName() + FsCategoryAssignManager.ASSIGN_SUFFIX);
      UtilTest.assertEqualRefFile(doc.getName(), catAssign, getResources());
    }
  }

  /**
   * Start events are not needed by this test and are ignored.
   */
  public void receiveExecutionStarting(String docsetName, Date startDate, int generation) {
  }

  public synchronized void receiveExecutionTerminated(String docsetName, int generation) {
    // Sets the flag before notify, both under this monitor, so the waiting thread sees true when
    // it wakes.
    m_docProcessingComplete = true;
    notify();
  }

}
