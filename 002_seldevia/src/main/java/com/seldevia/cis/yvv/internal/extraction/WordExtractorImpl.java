/*
 * Turns one document into a stream of stripped words. The constructor runs the whole pipeline
 * eagerly: it extracts text into a per-thread buffer sized by the configured maximum content size,
 * detects the language, and tokenizes, throwing ExtractionException when any stage reports an
 * error. Callers then pull words one at a time with extractNextWord until it returns null; each
 * word carries its stripped form, its stripped stem and a running position. An instance is tied to
 * the thread that created it, because the text buffer comes from a ThreadLocal and the strip
 * buffer is reused across calls.
 */
package com.seldevia.cis.yvv.internal.extraction;

import com.seldevia.cis.shared.buffer.ThreadLocalManager;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.extraction.TextAppenderFactory;
import com.seldevia.cis.yvv.extraction.WordExtractor;
import com.seldevia.cis.yvv.internal.buffer.BufferProvider;
import com.seldevia.cis.yvv.internal.buffer.TextBufferFactory;
import com.seldevia.cis.yvv.internal.classification.ClassificationProperty;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticFactory;
import com.seldevia.cis.yvv.internal.linguistic.language.LanguageDetector;
import com.seldevia.cis.yvv.internal.linguistic.token.WordTokenizer;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LanguageDetectionResult;
import com.seldevia.cis.yvv.linguistic.Word;
import com.seldevia.cis.yvv.linguistic.WordSequence;
import com.seldevia.cis.yvv.linguistic.WordTokenizationResult;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.util.TextStripper;

import java.nio.CharBuffer;
import java.util.Collections;
import java.util.Map;

public class WordExtractorImpl implements WordExtractor {
  /**
   * Each thread gets its own buffer holder, so extractors on different threads do not share text
   * storage.
   */
  private static final ThreadLocal<CharBuffer> EXTRACTED_TEXT_BUFFER = ThreadLocalManager.<CharBuffer>createThreadLocal();
  

  private final Thread m_executingThread;
  private final CharBuffer m_textBuffer;
  private final Map<String, String> m_docProperties;
  private final Language m_docLanguage;
  private final WordSequence m_wordSequence;
  private final StringBuilder m_stripBuffer;
  
  private int m_wordPosition;
  
  
  public WordExtractorImpl(DocInfo docInfo, DocExtractor docExtractor, CISProperties properties) throws ConfigurationException, ExtractionException {
    if (Logger.isDebugEnabled(this)) {
      Logger.logDebug(this, "Extracting words");
    }

    // Recorded so that extractNextWord can assert it runs on the thread that created this
    // instance.
    m_executingThread = Thread.currentThread();
    
    // Get configuration
    ClassificationProperty.validate(properties);
    int extractedTextBufferCapacity = ClassificationProperty.MAX_CONTENT_SIZE.getIntValue(properties);
    
    // Extract text
    m_textBuffer = BufferProvider.getThreadLocalBuffer(extractedTextBufferCapacity, EXTRACTED_TEXT_BUFFER, new TextBufferFactory());
    // Clears the document's property map and lets the extractor refill it, so the properties used
    // below come from this extraction.
    extractText(docExtractor, m_textBuffer, docInfo.getProperties());
    
    // Detect language
    m_docLanguage = detectLanguage(m_textBuffer, docInfo, properties);
    
    // Tokenize document
    m_docProperties = Collections.unmodifiableMap(docInfo.getProperties());
    // Tokenization reads the same buffer the language detector saw. The map wrapped above is a
    // read-only view, so later changes to the document's properties still show through it.
    WordTokenizationResult tokenizationResult = getWordTokenizer(properties).tokenizeText(docInfo, m_textBuffer, true);
    m_wordSequence = tokenizationResult.getWordSequence();
    
    ProcessingStatus tokenizationStatus = tokenizationResult.getStatus();
    
    // Only error statuses abort construction; warnings such as a truncated buffer let it continue.
    if (tokenizationStatus.getStatus().isError()) {
      throw new ExtractionException(tokenizationStatus.getIssueMessage(), tokenizationStatus.getCause());
    }
    
    // Shared by both strip helpers; each call resets its length and copies the result out as a new
    // String.
    m_stripBuffer = new StringBuilder(100);
    m_wordPosition = 0;
  }


  public CharBuffer getExtractedText() {
    return m_textBuffer;
  }

  
  public Map<String, String> getDocProperties() {
    return m_docProperties;
  }


  public Language getDocLanguage() {
    return m_docLanguage;
  }

  
  public ExtractedWord extractNextWord() {
    // This thread check is active only when assertions are enabled.
    assert (m_executingThread == Thread.currentThread()) : "BUG: Wrong thread!";
    
    Word word = m_wordSequence.nextWord();
    
    if (word == null) {
      return null;
    }

    String strippedWord = stripWord(word);
    CharSequence stem = word.getStem();
    // When the tokenizer gives no stem, the stripped word also serves as the stem.
    String strippedStem = (stem == null) ? strippedWord : stripStem(stem);
    
    // Positions count returned words from 0, e.g. the third word gets position 2.
    return new ExtractedWord(strippedWord, strippedStem, m_wordPosition++);
  }

  
  /**
   * Static so other code can fill a buffer the same way. The appender is reset to empty content,
   * and properties are cleared when given; a null map is passed on to the extractor as it is. Only
   * an error status throws, and warnings are accepted without notice.
   */
  public static void extractText(DocExtractor docExtractor, CharBuffer textBuffer, Map<String, String> properties) throws ExtractionException {
    TextAppender textAppender = TextAppenderFactory.create(textBuffer);
    textAppender.reset();
    if (properties != null)
      properties.clear();
    
    ProcessingStatus extractionStatus = docExtractor.extract(textAppender, properties);
    
    if (extractionStatus.getStatus().isError()) {
      throw new ExtractionException(extractionStatus.toString(), extractionStatus.getCause());
    }
  }

  
  private Language detectLanguage(CharBuffer textBuffer, DocInfo docInfo, CISProperties properties) throws ConfigurationException, ExtractionException {
    // A ConfigurationException from the factory propagates unchanged here, whereas
    // getWordTokenizer wraps it in an ExtractionException.
    LanguageDetector languageDetector = LinguisticFactory.getOrCreateLanguageDetector(properties);
    LanguageDetectionResult languageDetectionResult = languageDetector.detectLanguage(docInfo, textBuffer);

    ProcessingStatus detectionStatus = languageDetectionResult.getStatus();
    if (detectionStatus.getStatus().isError()) {
      throw new ExtractionException(detectionStatus.toString(), detectionStatus.getCause());
    }

    return languageDetectionResult.getDetectedLanguage();
  }

  
  private static WordTokenizer getWordTokenizer(CISProperties properties) throws ExtractionException {
    try {
      return LinguisticFactory.getOrCreateWordTokenizer(properties);
    }
    catch (ConfigurationException e) {
      throw new ExtractionException(e);
    }
  }


  private String stripWord(Word word) {
    m_stripBuffer.setLength(0);
    // Start and end are offsets of the word within m_textBuffer, so the buffer must still hold
    // this document's text.
    TextStripper.strip(m_textBuffer, word.getStart(), word.getEnd(), m_stripBuffer);
    return m_stripBuffer.toString();
  }

  
  private String stripStem(CharSequence stem) {
    m_stripBuffer.setLength(0);
    TextStripper.strip(stem, 0, stem.length(), m_stripBuffer);
    return m_stripBuffer.toString();
  }
  

}
