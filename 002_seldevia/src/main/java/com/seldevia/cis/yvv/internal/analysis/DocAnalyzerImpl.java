package com.seldevia.cis.yvv.internal.analysis;

import com.seldevia.cis.shared.buffer.ThreadLocalManager;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.AnalysisPlan;
import com.seldevia.cis.yvv.analysis.DocAnalyzer;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.classification.ClassificationPlan;
import com.seldevia.cis.yvv.classification.ClassificationResult;
import com.seldevia.cis.yvv.classification.Classifier;
import com.seldevia.cis.yvv.classification.ClassifierFactory;
import com.seldevia.cis.yvv.entity.EntityDetectionPlan;
import com.seldevia.cis.yvv.entity.EntityDetectionResult;
import com.seldevia.cis.yvv.entity.EntityDetector;
import com.seldevia.cis.yvv.entity.EntityDetectorFactory;
import com.seldevia.cis.yvv.extraction.DocExtractionResult;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.extraction.TextAppenderFactory;
import com.seldevia.cis.yvv.internal.buffer.BufferProvider;
import com.seldevia.cis.yvv.internal.buffer.TextBufferFactory;
import com.seldevia.cis.yvv.internal.classification.ClassificationProperty;
import com.seldevia.cis.yvv.internal.extraction.DocExtractionResultImpl;
import com.seldevia.cis.yvv.internal.extraction.TextExtractor;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticFactory;
import com.seldevia.cis.yvv.internal.linguistic.language.LanguageDetector;
import com.seldevia.cis.yvv.linguistic.LanguageDetectionResult;
import com.seldevia.cis.yvv.metadata.MetadataExtractionPlan;
import com.seldevia.cis.yvv.metadata.MetadataExtractionResult;
import com.seldevia.cis.yvv.metadata.MetadataExtractor;
import com.seldevia.cis.yvv.metadata.MetadataExtractorFactory;
import com.seldevia.cis.yvv.status.Issue;
import com.seldevia.cis.yvv.status.Module;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ProcessingStatusFactory;
import com.seldevia.cis.yvv.status.Status;
import com.seldevia.cis.yvv.util.LruCache;

import java.nio.CharBuffer;

/**
 * The implementation of the document analyzer. After text extraction and language detection, it invokes entity
 * detection, classification and metadata extraction if they are enabled in the analysis plan that is given as
 * argument of the {@link #analyze} method (if entity detection is required, then it is performed first, then
 * classification and finally metadata extraction).
 * <p/>
 * Each &quot;analysis&quot; action (i.e., text extraction, language detection, etc.) returns a
 * {@link com.seldevia.cis.yvv.status.ProcessingStatus processing status}.
 * If the status of the processing is an &quot;error&quot; status, then further processing is arrested and the
 * error status is returned to the caller of the {@link #analyze} method. If the status is not an error status,
 * then processing continues. If error status are not returned, and if one of the processing steps returns a
 * &quot;warning&quot; status, then the warning status is returned to the caller of the {@link #analyze} method.
 */
public class DocAnalyzerImpl implements DocAnalyzer {
    /**
     * The text buffer is obtained per thread through this ThreadLocal. This is why each analyzer
     * is bound to the thread that created it.
     */
    private static final ThreadLocal<CharBuffer> EXTRACTED_TEXT_BUFFER = ThreadLocalManager.createThreadLocal();

    /**
     * The max size of each cache used in this class.
     */
    private static final int MAX_CACHE_CAPACITY = 20;

    /**
     * Kept because the language detector is looked up from these properties on every analysis.
     */
    private final CISProperties m_properties;

    /**
     * The global extracted text buffer for the {@code DocAnalyzer} instance.
     */
    private final CharBuffer m_extractedTextBuffer;

    /**
     * The extracted text appender bound to the global extracted text buffer.
     */
    private final TextAppender m_extractedTextAppender;

    /**
     * The text extractor.
     */
    private final TextExtractor m_textExtractor;

    /**
     * The thread on which {@code this} document analyzer is executing.
     */
    private final Thread m_executingThread;


    /**
     * Cache of entity detectors.
     * <p/>
     * It is important to note that this cache is bounded (its capacity is given by the {@link #MAX_CACHE_CAPACITY}).
     */
    private final LruCache<EntityDetectorFactory, EntityDetector> m_entityDetectorCache;


    /**
     * Cache of classier.
     * Note that this cache is bounded (its capacity is given by the {@link #MAX_CACHE_CAPACITY}).
     */
    private final LruCache<ClassifierFactory, Classifier> m_classifierCache;

    /**
     * Cache of metadata extractors.
     * <p/>
     * It is important to note that this cache is bounded (its capacity is given by the {@link #MAX_CACHE_CAPACITY}).
     */
    private final LruCache<MetadataExtractorFactory, MetadataExtractor> m_metadataExtractorCache;

    /**
     * The processing status of the last analysis.
     */
    private ProcessingStatus m_processingStatus;

    /**
     * The document extraction result from the most recent execution of an analysis.
     */
    private DocExtractionResultImpl m_docExtractionResult;

    /**
     * The language detection result from the most recent execution of an analysis.
     */
    private LanguageDetectionResult m_languageDetectionResult;

    /**
     * The entity detection result from the most recent execution of an analysis.
     */
    private EntityDetectionResult m_entityDetectionResult;

    /**
     * The classification result from the most recent execution of an analysis.
     */
    private ClassificationResult m_classificationResult;

    /**
     * The metadata extraction result from the most recent execution of an analysis.
     */
    private MetadataExtractionResult m_metadataExtractionResult;

    /**
     * The constructor binds this analyzer to the calling thread, and every later public call must
     * come from that same thread.
     */
    public DocAnalyzerImpl(CISProperties properties) throws ConfigurationException {
        assert properties != null;

        // Validation runs first, so a bad configuration throws before any buffer is obtained or
        // sized from it.
        ClassificationProperty.validate(properties);

        m_properties = properties;

        // Initialize the global extracted text buffer for the {@code DocAnalyzer} instance.
        int extractedTextBufferCapacity = ClassificationProperty.MAX_CONTENT_SIZE.getIntValue(m_properties);

        // The capacity comes from the MAX_CONTENT_SIZE just validated. Text beyond this capacity
        // cannot be appended.
        m_extractedTextBuffer = BufferProvider.getThreadLocalBuffer(extractedTextBufferCapacity, EXTRACTED_TEXT_BUFFER, new TextBufferFactory());
        m_extractedTextAppender = TextAppenderFactory.create(m_extractedTextBuffer);

        // Initialize the text extractor
        m_textExtractor = new TextExtractor();

        // And obtain the executiing thread.
        m_executingThread = Thread.currentThread();

        // Initialize the caches
        m_entityDetectorCache = new LruCache<EntityDetectorFactory, EntityDetector>(MAX_CACHE_CAPACITY, MAX_CACHE_CAPACITY);
        // Factories are the cache keys, so their equals and hashCode decide reuse. A component
        // that is evicted is simply rebuilt from its factory the next time it is needed.
        m_classifierCache = new LruCache<ClassifierFactory, Classifier>(MAX_CACHE_CAPACITY, MAX_CACHE_CAPACITY);
        m_metadataExtractorCache = new LruCache<MetadataExtractorFactory, MetadataExtractor>(MAX_CACHE_CAPACITY, MAX_CACHE_CAPACITY);
    }

    @Override
    public ProcessingStatus analyze(DocInfo docInfo, DocExtractor docExtractor, AnalysisPlan analysisPlan)
            throws ConfigurationException {
        assert docInfo != null;
        assert docExtractor != null;
        assert analysisPlan != null;
        // The buffer and the result fields are mutable with no locking, so every entry point
        // checks the thread. These asserts fire only when assertions are enabled.
        assert Thread.currentThread() == m_executingThread : "Wrong thread";

        // Reset the global extracted text buffer
        resetExtractedTextBuffer();

        // The reset above must come first. It marks the previous extraction result stale and
        // clears all results, so the getters never mix two runs.
        try {
            // On an error, results from steps that already ran stay readable through the getters.
            // Later steps' results remain null.
            return analyzeInternal(docInfo, docExtractor, analysisPlan);
        } catch (ProcessingException processingException) {
            // This exception is thrown as soon as one of the analysis returns a processing status which is an error status:
            // this is done as a means to stop analysis processing.
            return processingException.m_status;
        }
    }

    @Override
    public DocExtractionResult getDocExtractionResult() {
        assert Thread.currentThread() == m_executingThread : "Wrong thread";

        // This is null before the first analysis. The other getters also return null for steps
        // that were disabled or never reached.
        return m_docExtractionResult;
    }

    @Override
    public LanguageDetectionResult getLanguageDetectionResult() {
        assert Thread.currentThread() == m_executingThread : "Wrong thread";

        return m_languageDetectionResult;
    }

    @Override
    public EntityDetectionResult getEntityDetectionResult() {
        assert Thread.currentThread() == m_executingThread : "Wrong thread";

        return m_entityDetectionResult;
    }

    @Override
    public ClassificationResult getClassificationResult() {
        assert Thread.currentThread() == m_executingThread : "Wrong thread";

        return m_classificationResult;
    }

    @Override
    public MetadataExtractionResult getMetadataExtractionResult() {
        assert Thread.currentThread() == m_executingThread : "Wrong thread";

        return m_metadataExtractionResult;
    }

    /**
     * This method is invoked whenever the beginning of analysis processing occurs. It resets the text appender and
     * all state variables so that they are ready for holding new results. In addition, it sets to stale any
     * previously-created content extraction result.
     */
    private void resetExtractedTextBuffer() {
        assert Thread.currentThread() == m_executingThread : "Wrong thread";

        m_extractedTextAppender.reset();

        m_processingStatus = null;

        if (m_docExtractionResult != null) {
            // The result is marked stale before the reference is dropped. Callers still holding it
            // then get IllegalStateException instead of text from the reused buffer.
            m_docExtractionResult.setStale();
            m_docExtractionResult = null;
        }
        m_languageDetectionResult = null;
        m_entityDetectionResult = null;
        m_classificationResult = null;
        m_metadataExtractionResult = null;
    }

    private ProcessingStatus analyzeInternal(DocInfo docInfo, DocExtractor docExtractor, AnalysisPlan analysisPlan)
            throws ConfigurationException, ProcessingException {
        /**
         * First things first: extract the content of the document (this is the very basic analysis action that at the
         * moment is performed always).
         */
        extractText(docInfo, docExtractor);
        // length() and subSequence() are relative to the buffer's position, so at most 500
        // remaining characters are logged. A 1200-character remainder logs 500; a 300-character
        // one logs all 300.
        if (Logger.DETAILED_LOGS_ENABLED && Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Beginning of extracted text for document " + docInfo.getDocName() + ":\n"
                    + ((CharSequence) m_extractedTextBuffer).subSequence(0, Math.min(m_extractedTextBuffer.length(), 500)));
            Logger.logDebug(this, "Extracted properties for document " + docInfo.getDocName() + ":\n"
                    + docInfo.getProperties());
        }

        /**
         * If we reach here, no serious error has occurred during content extraction, so we can proceed with the
         * next analysis step: language detection (which is also another basic analysis action that at the moment
         * is performed always).
         */
        detectLanguage(docInfo);

        /**
         * Then, if entity detection is required, then detect entities.
         */
        if (analysisPlan.isEntityDetectionEnabled()) {
            // The step order is fixed: entities, then classification, then metadata. An error in
            // any earlier step throws and skips the rest.
            detectEntities(docInfo, analysisPlan);
        }

        /**
         * Then, if classification is required, then extract the class of the document.
         */
        if (analysisPlan.isClassificationEnabled()) {
            classify(docInfo, analysisPlan);
        }

        /**
         * At last, if metadata extraction is required, then extract the metadata configured in the plan.
         */
        if (analysisPlan.isMetadataExtractionEnabled()) {
            extractMetadata(docInfo, analysisPlan);
        }

        // This is never null here. Extraction and language detection always call
        // setProcessingStatus(), which either sets the field or throws.
        return m_processingStatus;
    }

    private void setProcessingStatus(ProcessingStatus processingStatus) throws ProcessingException {
        // An error status stops the analysis.
        if (processingStatus.getStatus().isError()) {
            // The exception unwinds through analyzeInternal(), and analyze() catches it and
            // returns this status.
            throw new ProcessingException(processingStatus);
        }

        /**
         * If we reach here, the status is not an &quot;error&quot; status. Once a &quot;warning&quot; status has
         * been recorded, it is kept.
         */
        if (m_processingStatus == null || m_processingStatus.getStatus() != Status.WARNING) {
            // A warning is sticky; otherwise the newest status replaces the older one. For
            // example, OK, WARNING, OK ends as WARNING, while OK, OK ends as the second OK.
            m_processingStatus = processingStatus;
        }
    }

    private void extractText(DocInfo docInfo, DocExtractor docExtractor) throws ProcessingException {
        // Text is appended through the shared appender into the buffer the later steps read.
        m_docExtractionResult = m_textExtractor.extractText(docInfo, docExtractor, m_extractedTextAppender);

        // Save the status so that it can be returned to the DocAnalyzer client.
        setProcessingStatus(m_docExtractionResult.getStatus());
    }

    private void detectLanguage(DocInfo docInfo) throws ConfigurationException, ProcessingException {
        // The detector is fetched from LinguisticFactory on every analysis instead of being held
        // by this instance.
        LanguageDetector languageDetector = LinguisticFactory.getOrCreateLanguageDetector(m_properties);

        // The buffer is passed as it stands, without moving its position to the extracted-text
        // offset.
        m_languageDetectionResult = languageDetector.detectLanguage(docInfo, m_extractedTextBuffer);

        // Save the status so that it can be returned to the DocAnalyzer client.
        setProcessingStatus(m_languageDetectionResult.getStatus());
    }

    private void detectEntities(DocInfo docInfo, AnalysisPlan analysisPlan)
            throws ConfigurationException, ProcessingException {
        EntityDetectionPlan plan = analysisPlan.getEntityDetectionPlan();

        // We first get the factory for the entity detector and then get or create it.
        EntityDetectorFactory entityDetectorFactory = plan.getEntityDetectorFactory();
        // On a cache miss, the detector is created and stored, which may evict the least recently
        // used entry.
        EntityDetector entityDetector = m_entityDetectorCache.get(entityDetectorFactory);
        if (entityDetector == null) {
            entityDetector = entityDetectorFactory.create();
            m_entityDetectorCache.put(entityDetectorFactory, entityDetector);
        }

        try {
            m_entityDetectionResult = entityDetector.detectEntities(docInfo, plan, m_extractedTextBuffer);
        } catch (InterruptedException e) {
            // An interruption becomes an ENTITY_DETECTION error status, which ends the analysis
            // like any other error.
            throw new ProcessingException(ProcessingStatusFactory.createIssueStatus(Module.ENTITY_DETECTION, Status.ERROR, Issue.INTERRUPTED));
        }

        // Save the status so that it can be returned to the DocAnalyzer client.
        setProcessingStatus(m_entityDetectionResult.getStatus());
    }

    private void classify(DocInfo docInfo, AnalysisPlan analysisPlan)
            throws ConfigurationException, ProcessingException {
        ClassificationPlan plan = analysisPlan.getClassificationPlan();

        // We first get the factory for the classifier and then get or create it.
        ClassifierFactory classifierFactory = plan.getClassifierFactory();
        assert classifierFactory != null;
        Classifier classifier = m_classifierCache.get(classifierFactory);
        if (classifier == null) {
            classifier = classifierFactory.create();
            m_classifierCache.put(classifierFactory, classifier);
        }

        // We set all the information which is passed to the classifier before asking it to perform a classification and return a result.
        classifier.setClassificationDetailsRecorded(plan.areClassificationDetailsRecorded());

        // The details flag was set just before this call, because a cached classifier is reused
        // across plans that may set it differently.
        m_classificationResult = classifier.classify(docInfo, m_extractedTextBuffer);

        // Save the status so that it can be returned to the DocAnalyzer client.
        setProcessingStatus(m_classificationResult.getStatus());
    }

    private void extractMetadata(DocInfo docInfo, AnalysisPlan analysisPlan) throws ProcessingException {
        MetadataExtractionPlan plan = analysisPlan.getMetadataExtractionPlan();

        // We first get the factory for the metadata extractor and then get or create it.
        MetadataExtractorFactory metadataExtractorFactory = plan.getMetadataExtractorFactory();
        MetadataExtractor metadataExtractor = m_metadataExtractorCache.get(metadataExtractorFactory);
        if (metadataExtractor == null) {
            // The argument false matches the inline note forInitialization; this instance is
            // created for extraction.
            metadataExtractor = metadataExtractorFactory.create(/* forInitialization */ false);
            m_metadataExtractorCache.put(metadataExtractorFactory, metadataExtractor);
        }

        // Before extracting metadata we move the position of the text buffer to the beginning of the appended text,
        // and move back the original position after extracting metadata.
        int originalPosition = m_extractedTextBuffer.position();
        // Metadata extraction sees only the text appended for this document, starting at the
        // appender's offset. The position is restored afterwards so other readers find the buffer
        // as before.
        m_extractedTextBuffer.position(m_extractedTextAppender.getExtractedTextOffset());
        m_metadataExtractionResult = metadataExtractor.extractMetadata(docInfo, m_extractedTextBuffer);
        m_extractedTextBuffer.position(originalPosition);

        // Save the status so that it can be returned to the DocAnalyzer client.
        setProcessingStatus(m_metadataExtractionResult.getStatus());
    }

    /**
     * Used only for control flow inside this class, to abort the remaining steps.
     */
    private static class ProcessingException extends Exception {
        /**
         * Marked transient so that serializing the exception never requires ProcessingStatus to be
         * serializable.
         */
        private final transient ProcessingStatus m_status;

        private ProcessingException(ProcessingStatus status) {
            // Only error statuses are wrapped; non-error statuses are recorded by
            // setProcessingStatus() instead.
            assert status.getStatus().isError();

            m_status = status;
        }
    }
}
