package com.seldevia.cis.yvv.internal.classification;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.CrashController;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.classification.ClassificationDetails;
import com.seldevia.cis.yvv.classification.ClassificationResult;
import com.seldevia.cis.yvv.classification.Classifier;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticFactory;
import com.seldevia.cis.yvv.internal.linguistic.token.WordTokenizer;
import com.seldevia.cis.yvv.internal.matching.PhraseMatcher;
import com.seldevia.cis.yvv.internal.matching.WordMatcher;
import com.seldevia.cis.yvv.internal.pattern.PatternMatcher;
import com.seldevia.cis.yvv.internal.pattern.PatternOccurrences;
import com.seldevia.cis.yvv.internal.taxo.impl.HitArray;
import com.seldevia.cis.yvv.internal.taxo.impl.TaxoSupportData;
import com.seldevia.cis.yvv.status.Issue;
import com.seldevia.cis.yvv.status.Module;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ProcessingStatusFactory;
import com.seldevia.cis.yvv.status.Status;

import java.nio.CharBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Contains the full internal logic for classifier sessions.<br>
 * Takes care of the classification workflow.
 */
class ClassifierImpl implements Classifier {

  /** Processing status when document has been successfully classified. */
  private static final ProcessingStatus SUCCESSFUL_STATUS =
      ProcessingStatusFactory.createSuccessStatus(Module.CATEGORIZATION);

  /** Taxonomy support data. */
  private final TaxoSupportData m_taxoSupportData;

  /** Pattern matcher for checking if patterns are matching. */
  private final PatternMatcher m_patternMatcher;

  /** Word matcher used during classification workflow. */
  private final WordMatcher m_wordMatcher;

  /** Phrase matcher used during classification workflow. */
  private final PhraseMatcher m_phraseMatcher;

  /** The thread which creates this classifier instance. */
  private final Thread m_executingThread;

  /** Status of the current classification workflow. */
  private ProcessingStatus m_processingStatus;

  /** Hit array used during classification workflow. */
  private HitArray m_atomHits;

  /** Flag indicating if the current classifier should record classification details. */
  private boolean m_classificationDetailsRecorded;

  /**
   * Constructor for a classifier instance
   * @param taxoSupportData taxonomy support data
   * @param patternMatcher the pattern matcher instance
   * @param stemmingEnabled specify if the taxonomy allows to use stemming
   * @throws ConfigurationException if cannot create word tokenizer
   */
  ClassifierImpl(
      final TaxoSupportData taxoSupportData,
      final PatternMatcher patternMatcher,
      final boolean stemmingEnabled)
    throws ConfigurationException {
    // initializes all instance variables
    m_taxoSupportData = taxoSupportData;
    m_patternMatcher = patternMatcher;
    final CISProperties properties = getCISProperties();
    final WordTokenizer wordTokenizer =
        LinguisticFactory.getOrCreateWordTokenizer(properties);
    m_wordMatcher = new WordMatcher(
        m_taxoSupportData.getKeywordMap(),
        stemmingEnabled,
        m_taxoSupportData.getKeywordStemMap(),
        wordTokenizer,
        properties);
    m_phraseMatcher = new PhraseMatcher(
        m_taxoSupportData.getPhrases(),
        m_taxoSupportData.getPhraseStems());
    // The creating thread is recorded because classify and getBEHitsAsString assert they run on
    // it. Per-document state is kept in plain fields.
    m_executingThread = Thread.currentThread();
  }

  /** {@inheritDoc} */
  @Override
  public ClassificationResult classify(
      final DocInfo docInfo, final CharBuffer textContent) {
    // Per-document fields are reset below, so two calls on different threads would overwrite each
    // other's hits and status.
    assert m_executingThread == Thread.currentThread() : "BUG: Wrong thread!";

    // Resets all data for the current classification.
    m_processingStatus = null;
    // The hits are rebuilt for each document so that nothing carries over from the previous call.
    m_atomHits = new HitArray(m_taxoSupportData.getAtomIndexSize());

    // Resets stats.
    final ClassificationStatisticsImpl stats =
        new ClassificationStatisticsImpl();

    // Prepares classification details.
    final ClassificationDetailsImpl details =
        m_classificationDetailsRecorded ?
            new ClassificationDetailsImpl(m_taxoSupportData.getRootNode()) : null;

    // Patterns are matched first because their occurrences are an input to keyword matching.
    final PatternOccurrences patternOccurrences =
        matchPatterns(textContent, stats);

    try {
      matchKeywords(docInfo, textContent, patternOccurrences, stats);
    } catch (final ClassificationException e) {
      // On a keyword-matching error, the result has no assignments and carries the error status
      // that matchKeywords stored.
      return createClassificationResult(docInfo, Collections.emptyList(), stats, details);
    }

    // Executes Phrase occurrences search.
    matchPhrases(stats);

    // Determines and returns the list of category assignments.
    final List<CategoryAssignment> categoryAssignments;
    // Categories are scored from the atom hits gathered by keyword and then phrase matching, so
    // this must run after both.
    try {
      categoryAssignments = assignCategories(docInfo, stats, details);
    } catch (final ClassificationException e) {
      // assignCategories stored an ERROR status before rethrowing, so that status goes into the
      // result, with no assignments.
      return createClassificationResult(docInfo, Collections.emptyList(), stats, details);
    }
    final ClassificationResult result =
        createClassificationResult(docInfo, categoryAssignments, stats, details);

    // This is checked first so the log line is built only when detailed activity logging is on.
    if (Logger.isActivityEnabled(Logger.ActivityLevel.DETAILED)) {
      logActivity(result);
    }
    return result;
  }

  /**
   * If set to <code>true</code>, detailed details will be provided in the
   * classification result. Retrieving details could be time consuming.
   * @param classificationDetailsRecorded should classification details be
   *          recorded?
   */
  @Override
  public void setClassificationDetailsRecorded(
      final boolean classificationDetailsRecorded) {
    // Takes effect at the next classify call, which decides whether to create a details object.
    m_classificationDetailsRecorded = classificationDetailsRecorded;
  }

  /**
   * Returns the internal properties used to configure the taxonomy
   * classification.
   * @return the properties used internally.
   */
  CISProperties getCISProperties() {
    return m_taxoSupportData.getProperties();
  }

  /**
   * Returns the string representation of the BE hits.
   * @param detailed true if details have to be computed
   * @return the list of all BE hits for the last document classified
   */
  String getBEHitsAsString(final boolean detailed) {
    assert m_executingThread == Thread.currentThread() : "BUG: Wrong thread!";
    return m_atomHits.toString(m_taxoSupportData, detailed);
  }

  /**
   * Matches the given document content against all taxonomy patterns
   * @param textContent the content to match
   * @param stats the stats logger
   * @return the pattern occurrences found in the document
   */
  private PatternOccurrences matchPatterns(
      final CharBuffer textContent, final ClassificationStatisticsImpl stats) {
    // nanoTime is used only for elapsed time. Its absolute value has no meaning.
    final long startTime = System.nanoTime();
    final PatternOccurrences patternOccurrences =
        m_patternMatcher.match(textContent);
    stats.setPatternMatchingTime(System.nanoTime() - startTime);
    return patternOccurrences;
  }

  /**
   * Matches the given document content against all taxonomy keywords
   * @param docInfo the document information
   * @param textContent the content to match
   * @param patternOccurrences the previously found pattern occurrences
   * @param stats the stats logger
   * @throws ClassificationException if tokenization fails
   */
  private void matchKeywords(
      final DocInfo docInfo,
      final CharBuffer textContent,
      final PatternOccurrences patternOccurrences,
      final ClassificationStatisticsImpl stats)
    throws ClassificationException {
    final long startTime = System.nanoTime();
    final CrashController crashController = CrashController.access();
    // The document is marked as being in a risky section for the crash controller while words are
    // matched.
    crashController.startingRiskyProcessing(
        docInfo, Module.WORD_MATCHING.toString());
    final ProcessingStatus matchingStatus;
    try {
      matchingStatus = m_wordMatcher.matchWords(
          docInfo, textContent, patternOccurrences, m_atomHits);
    } finally {
      // This runs in finally so the risky section is always closed, even when matching throws.
      crashController.endingRiskyProcessing(docInfo);
    }
    // A non-success status is kept for the result even when it is only a warning. Only error
    // statuses abort classification.
    if (matchingStatus.getStatus() != Status.SUCCESS) {
      m_processingStatus = matchingStatus;
      if (matchingStatus.getStatus().isError()) {
        // When this throws, no tokenization time is recorded, so it stays zero in the statistics.
        throw new ClassificationException(matchingStatus.getCause());
      }
    }
    // This time covers keyword matching and the crash-controller calls as well as tokenization.
    stats.setTokenizationTime(System.nanoTime() - startTime);
  }

  /**
   * Matches document content against all taxonomy phrases.
   * @param stats the stats logger
   */
  private void matchPhrases(final ClassificationStatisticsImpl stats) {
    final long startTime = System.nanoTime();
    m_phraseMatcher.matchPhrases(m_atomHits);
    stats.setPhraseMatchingTime(System.nanoTime() - startTime);
  }

  /**
   * Tries document assignment to all taxonomy categories
   * @param docInfo the document information
   * @param stats statistics
   * @param details classification details
   * @return a list of category assignments
   * @throws ClassificationException if an unrecoverable error occurred
   */
  private List<CategoryAssignment> assignCategories(
      final DocInfo docInfo,
      final ClassificationStatisticsImpl stats,
      final ClassificationDetailsImpl details)
    throws ClassificationException {
    final long startTime = System.nanoTime();

    // The word count comes from the matchWords call just made for this document.
    final StandardCategoryAssigner categoryAssigner =
        new StandardCategoryAssigner(
            m_atomHits,
            m_wordMatcher.getWordCount(),
            docInfo.getLanguage(),
            m_taxoSupportData,
            getCISProperties());
    if (details != null) {
      // Recording must be switched on before computeCategoryAssignments for details to be filled.
      categoryAssigner.recordClassificationDetails(details);
    }
    final List<CategoryAssignment> catAssigns;
    try {
      catAssigns = categoryAssigner.computeCategoryAssignments();
    } catch (final ClassificationException e) {
      // If the evaluation fails, the status is set to error and no assignment
      // is returned.
      m_processingStatus = ProcessingStatusFactory.createIssueStatus(
          Module.CATEGORIZATION,
          Status.ERROR,
          Issue.UNDEFINED,
          "Category assignment failed");
      // Rethrown so that classify returns a result without assignments. The evaluation time is
      // then not recorded.
      throw e;
    }

    if (Logger.isDebugEnabled(this)) {
      Logger.logDebug(this, "Category assignments: " + catAssigns +
          "\n  hits: " + m_atomHits);
    }

    // Records total evaluation time.
    stats.setEvaluationTime(System.nanoTime() - startTime);
    return catAssigns;
  }

  /**
   * Creates classification result
   * @param docInfo the document information
   * @param assignments assignments for document
   * @param stats statistics
   * @param details classification details, if requested
   * @return the classification result
   */
  private ClassificationResult createClassificationResult(
      final DocInfo docInfo,
      final List<CategoryAssignment> assignments,
      final ClassificationStatisticsImpl stats,
      final ClassificationDetails details) {

    // Null means no step reported a problem. A warning status set during keyword matching is kept
    // as is.
    if (m_processingStatus == null) {
      m_processingStatus = SUCCESSFUL_STATUS;
    }
    // The result is identified by the document name, not by the DocInfo object.
    return new ClassificationResultImpl(docInfo.getDocName(), m_processingStatus,
        assignments, stats, details);
  }

  /**
   * Logs activity log of a classification result
   * @param result classification result
   */
  private void logActivity(final ClassificationResult result) {
    final StringBuilder builder = new StringBuilder();
    builder.append("Classification on ").append(result.getDocInfo());
    builder.append(", status=").append(result.getStatus().getStatus());
    // Converts nanoseconds to milliseconds. For example, 2,500,000 ns prints as 2.5 ms.
    builder.append(", time=").append(result.getStats()
        .getClassificationTime() / 1000000.0).append(" ms");
    builder.append(", assignments=").append(result.getCategoryAssignments()
        .size());
    Logger.logActivity(Logger.ActivityLevel.DETAILED, builder.toString());
  }
}
