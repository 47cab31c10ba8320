/*
 * Runs the analysis step for one scheduled document. process opens a content session, retrying
 * with a pause, then refreshes the task's document handle and analyzes it. Any result goes to the
 * AnalysisResultHandler, and the session is released in every case. analyzeDoc returns null for
 * documents the crash controller excludes or that are unprocessable, and throws for checked-out
 * ones. Otherwise it reuses or creates the DocAnalysisEnv cached on the execution environment.
 * analyzeDocInternal gets an extractor, runs the docset's analysis plan, lets the category assign
 * manager filter the classification, and wraps status and analyzer into a DocAnalysisResult.
 */
package com.seldevia.cis.service.internal.content.analysis;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocContentReader;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.classification.CategoryAssignManager;
import com.seldevia.cis.service.internal.execution.ExecutionEnvironment;
import com.seldevia.cis.service.internal.execution.ExecutionException;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.service.internal.sequencing.AnalysisTask;
import com.seldevia.cis.service.internal.sequencing.TaskProcessor;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.AnalysisPlan;
import com.seldevia.cis.yvv.analysis.CrashController;
import com.seldevia.cis.yvv.analysis.DocAnalyzer;
import com.seldevia.cis.yvv.analysis.DocAnalyzerFactory;
import com.seldevia.cis.yvv.classification.ClassificationResult;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.status.ProcessingStatus;

/**
 * A class that runs analysis on a document scheduled for processing.
 *
 * @invariant m_contentFactory != null
 * @invariant m_resultHandler != null
 */
public class AnalysisTaskProcessor implements TaskProcessor {
    /**
     * Number of milliseconds to wait after a session creation error.
     */
    private static final long SESSION_ERROR_WAITING_DELAY = 20000; // 20s

    private final ContentFactory m_contentFactory;
    private final AnalysisResultHandler m_resultHandler;

    /**
     * @pre contentFactory != null
     * @pre resultHandler != null
     */
    public AnalysisTaskProcessor(ContentFactory contentFactory,
                                 AnalysisResultHandler resultHandler) {
        // These asserts only run when assertions are enabled; otherwise a null is first noticed
        // where the field is used.
        assert contentFactory != null;
        assert resultHandler != null;
        
        m_contentFactory = contentFactory;
        m_resultHandler = resultHandler;
    }
    
    /* see interface Javadoc */
    public void process(AnalysisTask task, ExecutionEnvironment executionEnv)
        throws ExecutionException, ContentException {

        // The session is created outside the try, so if every attempt fails there is nothing to
        // release and the exception propagates directly.
        ContentSession session = createSession();
        try {
            DocHandle docHandle = task.getDocHandle();
            // The refresh comes before all checks in analyzeDoc, so exclusion, processability and
            // checkout are judged on the refreshed handle.
            docHandle.refresh(session, m_contentFactory);

            SchedulingProperties schedulingProperties = task.getSchedulingProperties();
            DocAnalysisResult docAnalysisResult =
                analyzeDoc(docHandle, schedulingProperties, executionEnv, session);
            // Null means the document was skipped; nothing goes to the result handler and process
            // returns normally.
            if (docAnalysisResult != null) {
                m_resultHandler.handle(docAnalysisResult);
            }
        } finally {
            // Runs even when analysis or the handler throws, including the ExecutionException that
            // handleError always raises.
            session.release();
        }
    }

    /**
     * @pre docHandle != null
     * @pre schedulingProperties != null
     * @pre executionEnv != null
     * @pre session != null
     */
    /* package */ DocAnalysisResult analyzeDoc(DocHandle docHandle,
           SchedulingProperties schedulingProperties,
           ExecutionEnvironment executionEnv,
           ContentSession session)
        throws ExecutionException, ContentException {

        // Skip documents excluded by the crash controller
        if (CrashController.access().isDocExcluded(docHandle.getDocInfo())) {
            if (Logger.isWarnEnabled(this)) {
                Logger.logWarn(this, "Skipping document " + docHandle + " (excluded)");
            }
            return null;
        }

        if (!docHandle.isProcessable()) {
            if (Logger.isWarnEnabled(this)) {
                Logger.logWarn(this, "Skipping document " + docHandle + " (unprocessable)");
            }
            return null;
        }
        // Unlike the skip cases, a checked-out document makes the caller get a ContentException
        // instead of a null result.
        if (docHandle.isCheckedOut()) {
            throw new ContentException(
                "Document " + docHandle + " is not accessible because it is checked out");
        }
        if (Logger.isInfoEnabled(this)) {
            Logger.logInfo(this, "Analyzing document " + docHandle);
        }
        try {
            // One analysis environment is cached per execution environment
            DocAnalysisEnv docAnalysisEnv = (DocAnalysisEnv)
                executionEnv.get(AnalysisTaskProcessor.class);
            // The class object of this processor is the cache key; the first task on an
            // environment builds the reader and analyzer, and later tasks on that environment
            // reuse them.
            if (docAnalysisEnv == null) {
                docAnalysisEnv = new DocAnalysisEnv(executionEnv.getCISProperties());
                executionEnv.set(AnalysisTaskProcessor.class, docAnalysisEnv);
            }
            return analyzeDocInternal(docHandle, schedulingProperties, docAnalysisEnv, session);
        } catch (ConfigurationException e) {
            // Configuration errors, whether from building the environment or from the analysis,
            // are rethrown wrapped in an ExecutionException.
            throw new ExecutionException(e);
        }
    }

    /**
     * @pre docHandle != null
     * @pre schedulingProperties != null
     * @pre docAnalysisEnv != null
     * @pre session != null
     */
    private DocAnalysisResult analyzeDocInternal(DocHandle docHandle,
                                                 SchedulingProperties schedulingProperties,
                                                 DocAnalysisEnv docAnalysisEnv,
                                                 ContentSession session)
        throws ContentException, ConfigurationException {

        // The environment's shared content reader is passed in; a null extractor is treated as a
        // skip, not an error.
        DocExtractor docExtractor =
            docHandle.getDocExtractor(session, docAnalysisEnv.m_docContentReader, m_contentFactory);
        if (docExtractor == null) {
            if (Logger.isWarnEnabled(this)) {
                Logger.logWarn(this, "Skipping document " + docHandle + " (no extractor)");
            }
            return null;
        }

        AnalysisPlan analysisPlan = docHandle.getDocsetConfiguration().getAnalysisPlan();
        // The classification is fetched from the analyzer after analyze, so these calls must stay
        // in this order and use the same analyzer.
        ProcessingStatus processingStatus =
            docAnalysisEnv.m_docAnalyzer.analyze(docHandle.getDocInfo(), docExtractor, analysisPlan);

        ClassificationResult classificationResult = docAnalysisEnv.m_docAnalyzer.getClassificationResult();
        // Category filtering is applied only when the analyzer produced a classification result.
        if (classificationResult != null) {
            CategoryAssignManager manager = m_contentFactory.getCategoryAssignManager();
            manager.filterOutCategories(docHandle, classificationResult.getCategoryAssignments());
        }

        // The analyzer itself is passed along with the status, so the result handler reads its
        // outputs from it.
        return new DocAnalysisResult(docHandle, schedulingProperties,
                                      processingStatus, docAnalysisEnv.m_docAnalyzer);
    }

    private ContentSession createSession()
        throws ContentException {

        /* Create a repository session, retrying a limited number of times on failure */
        final int MAX_ATTEMPT_COUNT = 5;

        // The loop ends only when a session is obtained or an exception leaves it. With five
        // attempts and a 20 s wait after each of the first four failures, giving up takes about 80
        // s of waiting plus the attempt times.
        ContentSession session = null;
        int attemptCount = 0;
        do {
            try {
                ++attemptCount;
                session = m_contentFactory.createSession();
            } catch (ContentException e) {
                Logger.logError(this, "Cannot create a session", e);
                // On the fifth failure the last ContentException is rethrown to the caller as is.
                if (attemptCount >= MAX_ATTEMPT_COUNT) {
                    Logger.logError(this, "No more session creation attempts; terminating execution thread", e);
                    throw e;
                } else {
                    if (Logger.isDebugEnabled(this)) {
                        Logger.logDebug(this,
                                        "Waiting after session error on thread " +
                                        Thread.currentThread().getName(), e);
                    }
                    // wait needs the monitor of this processor, hence the synchronized block; a
                    // notify on the same object ends the pause early.
                    synchronized (this) {
                        try {
                            wait(SESSION_ERROR_WAITING_DELAY);
                        } catch (InterruptedException e1) {
                            Logger.logError(this, "Unexpected interruption", e1);
                            // The new ContentException wraps the session error e, not the
                            // InterruptedException.
                            throw new ContentException(e);
                        }
                    }
                }
            }
        } while (session == null);

        return session;
    }

    /**
     * Bundles one content reader and one analyzer, both built once from the properties; the outer
     * class reads its fields directly.
     */
    private static class DocAnalysisEnv {
        /**
         * @pre properties != null
         */
        private DocAnalysisEnv(CISProperties properties)
            throws ConfigurationException {
            assert properties != null;

            m_docContentReader = new DocContentReader(properties);
            m_docAnalyzer = DocAnalyzerFactory.create(properties);
        }

        private final DocContentReader m_docContentReader;
        private final DocAnalyzer m_docAnalyzer;
    }
}
