/*
 * Detects entities in a document's text by handing each request to a shared task manager, which
 * drives a UIMA collection processing engine backed by a Luxid annotation server. The first
 * constructor call connects to the server and builds a CPE description with a collection reader
 * and one remote CAS processor per configured plan. It writes that description to the temporary
 * directory and starts the task manager; later instances skip this setup because of a static flag.
 * detectEntities queues a task, reads its result, times the whole call and wraps the entities or
 * the LuxidException into a result carrying a success or error status. deInitialize stops the
 * manager and clears the flag, so a later constructor performs the full setup again.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.entity.Entity;
import com.seldevia.cis.yvv.entity.EntityDetectionPlan;
import com.seldevia.cis.yvv.entity.EntityDetectionResult;
import com.seldevia.cis.yvv.entity.EntityDetectionStatistics;
import com.seldevia.cis.yvv.entity.EntityDetector;
import com.seldevia.cis.yvv.internal.entity.EntityDetectionResultImpl;
import com.seldevia.cis.yvv.internal.entity.EntityDetectionStatisticsImpl;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticProperty;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.status.Issue;
import com.seldevia.cis.yvv.status.Module;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ProcessingStatusFactory;
import com.seldevia.cis.yvv.status.Status;
import com.temis.luxid.annotation.AnnotationServer;
import com.temis.luxid.annotation.AnnotationServerException;
import com.temis.luxid.annotation.AnnotationServerProvider;
import com.temis.luxid.annotation.AnnotationSession;
import com.temis.luxid.annotation.NodeGroup;
import com.temis.security.license.GracePeriodException;
import com.temis.server.ServerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.CharBuffer;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.logging.LogManager;

import org.apache.uima.collection.impl.metadata.cpe.CpeDescriptorFactory;
import org.apache.uima.collection.metadata.CpeComponentDescriptor;
import org.apache.uima.collection.metadata.CpeDescription;
import org.apache.uima.collection.metadata.CpeDescriptorException;
import org.apache.uima.collection.metadata.CpeRemoteCasProcessor;
import org.apache.uima.resource.ResourceSpecifier;
import org.xml.sax.SAXException;

/**
 * Entity detector implementation using Temis Luxid's entity detection solution.
 */
public class LuxidEntityDetector implements EntityDetector {
  private static final String COLLECTION_READER_FILE_NAME = "StreamedCollectionReader.xml";
  private static final String CPE_FILE_NAME = "cpe.xml";
  private static final String ANNOTATION_PLAN_FILE_NAME = "annotationPlan.xml";
  /**
   * These limits, actions and timeout are applied unchanged to every plan CAS processor in
   * createAnnotationPlanCasProcessor, so changing one affects all configured plans alike.
   */
  private static final int ANNOTATION_PLAN_MAX_ERROR_COUNT = 1;
  private static final int ANNOTATION_PLAN_MAX_ERROR_SAMPLE_SIZE = 10;
  private static final String ANNOTATION_PLAN_ACTION_ON_MAX_ERROR = "continue";
  private static final int ANNOTATION_PLAN_MAX_RESTART_COUNT = 0;
  private static final String ANNOTATION_PLAN_ACTION_ON_MAX_RESTART = "continue";
  private static final int ANNOTATION_PLAN_TIMEOUT = 0;
  /**
   * One shared success status is reused for every successful result instead of creating one per
   * document.
   */
  private static final ProcessingStatus SUCCESSFUL_STATUS = ProcessingStatusFactory.createSuccessStatus(Module.ENTITY_DETECTION);
  private static final String JAVA_LOG_FILE_PROP = "java.util.logging.config.file";
  private static final String UIMA_LOG_PROPERTIES_FILE = "UIMALog.properties";
  /**
   * Read and written only inside the class-synchronized initializeUIMA and deInitialize; it is
   * true from a completed initialization until the next deInitialize.
   */
  private static boolean s_uimaInitialized = false;
  /**
   * Timeout in milliseconds, derived from the configured seconds: a value of 30 becomes 30000.
   */
  private final int m_detectionTimeout;
  private final LuxidEntityParser m_entityParser;
  /**
   * Thread that built this instance; detectEntities asserts every call comes from it, a check that
   * only runs when assertions are enabled.
   */
  private final Thread m_executingThread;

  public LuxidEntityDetector(CISProperties properties) throws ConfigurationException, LuxidException {
    if (Logger.isDebugEnabled(this)) {
      Logger.logDebug(this, "Creating new " + getClass().getSimpleName());
    }

    // Both property sets are validated before any value is read from them below.
    LuxidProperty.validate(properties);
    LinguisticProperty.validate(properties);

    m_detectionTimeout = LuxidProperty.DETECTION_TIMEOUT.getIntValue(properties) * 1000;
    m_entityParser = new LuxidEntityParser(properties);
    m_executingThread = Thread.currentThread();

    // Only the first instance, or the first one after deInitialize, does the real setup; later
    // calls return at once because the flag is already set.
    initializeUIMA(properties);
  }

  @Override
  public EntityDetectionResult detectEntities(DocInfo docInfo, EntityDetectionPlan plan, CharBuffer textContent)
      throws InterruptedException {
    if (Logger.isDebugEnabled(this)) {
      Logger.logDebug(this, "Detecting entities for document " + docInfo);
    }

    assert m_executingThread == Thread.currentThread() : "BUG: Wrong thread!";

    Collection<Entity> detectedEntities = null;
    Collection<Entity> filteredEntities = null;
    Exception exception = null;
    // The clock starts before the language lookup and task submission, so the reported time covers
    // queuing as well as detection.
    final long startTime = System.nanoTime();
    try {
      final String language = getLanguageCode(docInfo);
      EntityDetectionTask task = new EntityDetectionTask(docInfo, language, plan, textContent, m_detectionTimeout,
          m_entityParser);
      // The task is queued on the shared manager started in initializeUIMA; the next line then
      // asks the task itself for its outcome.
      EntityDetectionTaskManager.access().addEntityDetectionTask(task);
      EntityDetectionTask.DetectionTaskResult taskResult = task.getDetectedEntities();
      // A null task result leaves both collections null; the result still gets the success status,
      // with null entities, and activity logging reports zero detected and zero filtered.
      if (taskResult == null) {
        detectedEntities = null;
        filteredEntities = null;
      } else {
        detectedEntities = taskResult.getDetectedEntities();
        filteredEntities = taskResult.getFilteredEntities();
      }
    } catch (LuxidException e) {
      exception = e;
    }

    // Statistics are built on both the success and error paths, so even a failed detection reports
    // its elapsed time.
    EntityDetectionStatistics stats = new EntityDetectionStatisticsImpl(System.nanoTime() - startTime);

    EntityDetectionResult result;
    if (exception != null) {
      // On error no entities are attached; the exception travels inside the issue status.
      result = createEntityDetectionResult(docInfo, null, stats, Issue.ENTITY_DETECTION_PROCESSING_ERROR, exception);
    } else {
      if (Logger.isDebugEnabled(this)) {
        Logger.logDebug(this, "Entity detection done for document " + docInfo);
      }

      result = createEntityDetectionResult(docInfo, detectedEntities, stats, null, null);
    }

    // Filtered entities are not part of the result, so they can only be reported here in the
    // detailed activity log.
    if (Logger.isActivityEnabled(Logger.ActivityLevel.DETAILED)) {
      logActivity(result, filteredEntities);
    }

    return result;
  }

  /**
   * Synchronized on the class like initializeUIMA, so stopping and starting cannot interleave.
   */
  public static synchronized void deInitialize() {
    if (s_uimaInitialized) {
      try {
        // An interruption here is logged, not rethrown, and the thread's interrupt status is
        // restored.
        EntityDetectionTaskManager.access().stop();
      } catch (InterruptedException e) {
        Logger.logError(LuxidEntityDetector.class, "Abnormal interruption", e);
        Thread.currentThread().interrupt();
      }

      // The flag is cleared even when stopping was interrupted, so the next constructor starts the
      // manager again.
      s_uimaInitialized = false;
    }
  }

  /**
   * Initialize all UIMA stuff, once for all instances.
   */
  private synchronized static void initializeUIMA(CISProperties properties) throws ConfigurationException,
      LuxidException {
    // These actions must be done once for all LuxidEntityDetector instantiated
    if (!s_uimaInitialized) {
      // The steps run in a fixed order: logging, server connection, CPE building, writing the CPE
      // file, and only then starting the task manager with the finished description.
      initializeUIMALogger(properties);
      AnnotationServerInfo annotationServerInfo = initializeAnnotationServer(properties);
      CpeDescription cpeDescription = createCpeDescription(properties, annotationServerInfo);
      writeCpeDescription(cpeDescription, properties);
      EntityDetectionTaskManager.access().start(cpeDescription, properties);

      // The flag is set only after every step has succeeded; if any step throws, the next
      // constructor retries the whole sequence.
      s_uimaInitialized = true;
    }
  }

  private static void initializeUIMALogger(CISProperties properties) {
    // Initialize UIMA logger
    File resourceDir = LuxidProperty.RESOURCE_DIR.getFileValue(properties);
    File uimaLogFile = new File(resourceDir, UIMA_LOG_PROPERTIES_FILE);
    // A missing UIMA log file only produces a warning; initialization continues with the current
    // logging configuration.
    if (uimaLogFile.isFile()) {
      if (Logger.isDebugEnabled(LuxidEntityDetector.class)) {
        Logger.logDebug(LuxidEntityDetector.class, "Initializing the UIMA logger with " + uimaLogFile);
      }
      // Pointing the standard logging property at the file and then calling readConfiguration
      // reloads the JVM-wide java.util.logging configuration from it.
      System.setProperty(JAVA_LOG_FILE_PROP, uimaLogFile.getAbsolutePath());
      try {
        LogManager.getLogManager().readConfiguration();
      } catch (IOException e) {
        Logger.logError(LuxidEntityDetector.class, "Error while initializing the UIAM logger", e);
      }
    } else if (Logger.isWarnEnabled(LuxidEntityDetector.class)) {
      Logger.logWarn(LuxidEntityDetector.class, "Cannot find UIMA log properties at " + uimaLogFile);
    }
  }

  private static AnnotationServerInfo initializeAnnotationServer(CISProperties properties) throws LuxidException {
    // Connect to the annotation server
    final String annotationServerHost = LuxidProperty.ANNOTATION_SERVER_HOST.getValue(properties);
    if (Logger.isDebugEnabled(LuxidEntityDetector.class)) {
      Logger.logDebug(LuxidEntityDetector.class, "Initializing the annotation plan on host=" + annotationServerHost);
    }
    try {
      final AnnotationServer annotationServer = AnnotationServerProvider.connect(annotationServerHost);
      // A null connection is reported as a LuxidException, just like the connection failures
      // caught below.
      if (annotationServer == null) {
        throw new LuxidException("Cannot connect to Luxid Annotation Server on host=" + annotationServerHost);
      }

      AnnotationSession annotationSession;
      try {
        // When the license is in its grace period, newSession throws GracePeriodException, and the
        // session is then taken from that exception so processing can still go on.
        annotationSession = annotationServer.newSession();
      } catch (GracePeriodException e) {
        // Yes, this is never done in case of success.
        annotationSession = (AnnotationSession) e.getRemoteObject();
      }
      // The session's default node group supplies the plans and the processor counts used when
      // building the CPE.
      final NodeGroup nodeGroup = annotationSession.getDefaultGroup();
      return new AnnotationServerInfo(annotationServer, nodeGroup);
    } catch (ServerException e) {
      throw new LuxidException("An error occurred while opening a session on the Luxid Annotation Server on host="
          + annotationServerHost, e);
    } catch (com.temis.security.SecurityException e) {
      // Thrown when the license expired
      throw new LuxidException("The license of the Luxid Annotation Server has probably expired on host="
          + annotationServerHost, e);
    } catch (RemoteException e) {
      throw new LuxidException("An error occurred while connecting to the Luxid Annotation Server on host="
          + annotationServerHost, e);
    }
  }

  private static CpeDescription createCpeDescription(CISProperties properties,
      AnnotationServerInfo annotationServerInfo) throws ConfigurationException, LuxidException {
    try {
      CpeDescription cpeDesc = CpeDescriptorFactory.produceDescriptor();

      // Add the CollectionReader
      File collectionReaderDescFile = getResourceFile(COLLECTION_READER_FILE_NAME, properties);
      cpeDesc.addCollectionReader(collectionReaderDescFile.getAbsolutePath());

      // Add the CAS processors
      String[] plans = LuxidProperty.ANNOTATION_PLAN_NAMES.getValue(properties).split(",");
      for (String plan : plans) {
        cpeDesc.addCasProcessor(createAnnotationPlanCasProcessor(plan.trim(), annotationServerInfo, properties));
      }
      // - the pool size is one larger than the concurrent PU count
      // - concurrent PU count is limited to min(CIS, Luxid)
      int cisConfiguredProcessors = LuxidProperty.ANNOTATION_SERVER_CPU.getIntValue(properties);
      int licenseAllowedProcessors = annotationServerInfo.m_nodeGroup.allowedProcessors();
      // The configured count is capped by the license; for example configured 4 and licensed 2
      // gives 2 concurrent processing units and a pool of 3.
      int nbProcessors = Math.min(cisConfiguredProcessors, licenseAllowedProcessors);
      if (Logger.isWarnEnabled(LuxidEntityDetector.class) && cisConfiguredProcessors > licenseAllowedProcessors) {
        Logger.logWarn(LuxidEntityDetector.class, cisConfiguredProcessors
            + " configured processors for Luxid but Luxid license allows only " + licenseAllowedProcessors);
      }
      if (Logger.isDebugEnabled(LuxidEntityDetector.class)) {
        Logger.logDebug(LuxidEntityDetector.class, "Available processors="
            + annotationServerInfo.m_nodeGroup.availableProcessors() + ", allowed processors="
            + licenseAllowedProcessors + ", CIS configured processors=" + cisConfiguredProcessors + " => using "
            + nbProcessors + " processors");
      }

      // The pool is kept one larger than the concurrent unit count, as the comment above the
      // counts states.
      cpeDesc.getCpeCasProcessors().setPoolSize(nbProcessors + 1);
      cpeDesc.getCpeCasProcessors().setConcurrentPUCount(nbProcessors);

      return cpeDesc;
    } catch (CpeDescriptorException e) {
      throw new LuxidException(e);
    } catch (AnnotationServerException e) {
      throw new LuxidException(e);
    } catch (IOException e) {
      throw new LuxidException(e);
    } catch (SAXException e) {
      throw new LuxidException(e);
    }
  }

  /**
   * Builds one remote CAS processor for a named plan, pointing it at the server's naming service
   * and at a plan descriptor file it writes to the temporary directory.
   */
  private static CpeRemoteCasProcessor createAnnotationPlanCasProcessor(String plan,
      AnnotationServerInfo annotationServerInfo, CISProperties properties) throws ConfigurationException,
      CpeDescriptorException, IOException, AnnotationServerException, SAXException {
    if (Logger.isDebugEnabled(LuxidEntityDetector.class)) {
      Logger.logDebug(LuxidEntityDetector.class, "Creating annotation plan CAS processor");
    }

    CpeRemoteCasProcessor planProcessor = CpeDescriptorFactory.produceRemoteCasProcessor(plan);
    // The server's VNS host and port are passed as deploy parameters so the processor can reach
    // the remote plan service.
    planProcessor.addDeployParam("vnsHost", annotationServerInfo.m_annotationServer.getVNSHost());
    planProcessor.addDeployParam("vnsPort", Integer.toString(annotationServerInfo.m_annotationServer.getVNSPort()));
    planProcessor.addDeployParam("service-access", "exclusive");
    planProcessor.setMaxErrorCount(ANNOTATION_PLAN_MAX_ERROR_COUNT);
    planProcessor.setMaxErrorSampleSize(ANNOTATION_PLAN_MAX_ERROR_SAMPLE_SIZE);
    planProcessor.setActionOnMaxError(ANNOTATION_PLAN_ACTION_ON_MAX_ERROR);
    planProcessor.setMaxRestartCount(ANNOTATION_PLAN_MAX_RESTART_COUNT);
    planProcessor.setActionOnMaxRestart(ANNOTATION_PLAN_ACTION_ON_MAX_RESTART);
    planProcessor.setTimeout(ANNOTATION_PLAN_TIMEOUT);

    // The plan's service description is written as XML to a temporary file named after the plan,
    // for example plan "ner" gives "nerannotationPlan.xml".
    ResourceSpecifier planDesc = annotationServerInfo.m_nodeGroup.getAnnotationPlan(plan).getAnnotationService()
        .getDescription();
    File annotationPlanFile = createTmpLuxidFile(plan + ANNOTATION_PLAN_FILE_NAME, properties);
    OutputStream os = new FileOutputStream(annotationPlanFile);
    try {
      planDesc.toXML(os);
    } finally {
      // Closing in finally releases the stream even when toXML throws; the exception then
      // propagates to createCpeDescription.
      os.close();
    }
    // The component descriptor refers to the file by absolute path, so the file must stay in place
    // for as long as the engine uses it.
    CpeComponentDescriptor descriptor = CpeDescriptorFactory.produceComponentDescriptor(annotationPlanFile
        .getAbsolutePath());
    planProcessor.setCpeComponentDescriptor(descriptor);
    return planProcessor;
  }

  private static void writeCpeDescription(CpeDescription cpeDescription, CISProperties properties)
      throws ConfigurationException, LuxidException {
    // The CPE file lands in the same temporary directory as the plan files and is likewise deleted
    // when the JVM exits.
    final File cpeFile = createTmpLuxidFile(CPE_FILE_NAME, properties);
    if (Logger.isDebugEnabled(LuxidEntityDetector.class)) {
      Logger.logDebug(LuxidEntityDetector.class, "Building a new CPE description to " + cpeFile);
    }
    try {
      OutputStream os = new FileOutputStream(cpeFile);
      try {
        cpeDescription.toXML(os);
      } finally {
        os.close();
      }
    } catch (IOException e) {
      throw new LuxidException(e);
    } catch (SAXException e) {
      throw new LuxidException(e);
    }
  }

  private static File getResourceFile(String fileName, CISProperties properties) {
    // Resource files are resolved against the configured resource directory and are not checked
    // for existence here.
    return new File(LuxidProperty.RESOURCE_DIR.getFileValue(properties), fileName);
  }

  /** Create a temporary file used by Luxid in the configured temporary directory */
  private static File createTmpLuxidFile(String fileName, CISProperties properties) throws ConfigurationException {
    // The directory is checked, and created if needed, on every call, so each temporary file gets
    // a valid parent.
    final File tmpDir = createTmpDir(LuxidProperty.TMP_DIR.getFileValue(properties));
    final File tmpFile = new File(tmpDir, fileName);
    // Registered for deletion at JVM exit, not when initialization finishes, so the files stay
    // available to the running engine.
    tmpFile.deleteOnExit();
    return tmpFile;
  }

  private static File createTmpDir(File tmpDir) throws ConfigurationException {
    // A failed mkdirs is only logged; the isDirectory check that follows decides, so a directory
    // that exists anyway is still accepted.
    if (!tmpDir.exists() && !tmpDir.mkdirs()) {
      Logger.logError(LuxidEntityDetector.class, "Cannot create dir " + tmpDir);
    }
    if (!tmpDir.isDirectory()) {
      throw new ConfigurationException("Invalid directory " + tmpDir.getAbsolutePath());
    }

    return tmpDir;
  }

  private static EntityDetectionResult createEntityDetectionResult(DocInfo docInfo, Collection<Entity> entities,
      EntityDetectionStatistics stats, Issue issue, Throwable t) {
    // A null issue means success and selects the shared status; otherwise an error status is built
    // around the issue and the throwable.
    ProcessingStatus processingStatus = issue == null ? SUCCESSFUL_STATUS : ProcessingStatusFactory
        .createIssueStatus(Module.ENTITY_DETECTION, Status.ERROR, issue, t);

    return new EntityDetectionResultImpl(docInfo.getDocName(), processingStatus, entities, stats);
  }

  private String getLanguageCode(DocInfo docInfo) {
    Language language = docInfo.getLanguage();
    // A document without a language yields a null code, which is passed unchanged to the task.
    String languageCode = language == null ? null : language.getCode();
    if (Logger.isDebugEnabled(this)) {
      Logger.logDebug(this, "docInfo=" + docInfo + " => languageCode=" + languageCode);
    }
    return languageCode;
  }

  private void logActivity(EntityDetectionResult status, Collection<Entity> filtered) {
    final StringBuilder messageBuilder = new StringBuilder();
    messageBuilder.append("Entity detection on ").append(status.getDocInfo());
    messageBuilder.append(", status=").append(status.getStatus().getStatus());
    // Detection time is kept in nanoseconds and shown in milliseconds: 2,500,000 ns prints as 2.5
    // ms.
    messageBuilder.append(", time=").append(status.getStats().getDetectionTime() / 1000000d).append(" ms");

    // A null collection counts as zero so the log line is always complete.
    final int nbFiltered = filtered == null ? 0 : filtered.size();
    messageBuilder.append(", filtered=").append(nbFiltered);

    final int nbDetected = status.getDetectedEntities() == null ? 0 : status.getDetectedEntities().size();
    messageBuilder.append(", detected=").append(nbDetected);

    Logger.logActivity(Logger.ActivityLevel.DETAILED, messageBuilder.toString());
  }

  /**
   * Pairs the connected server with its node group so both can be passed through the CPE building
   * steps together.
   */
  private static class AnnotationServerInfo {
    private final AnnotationServer m_annotationServer;
    private final NodeGroup m_nodeGroup;

    private AnnotationServerInfo(AnnotationServer annotationServer, NodeGroup nodeGroup) {
      m_annotationServer = annotationServer;
      m_nodeGroup = nodeGroup;
    }
  }
}
