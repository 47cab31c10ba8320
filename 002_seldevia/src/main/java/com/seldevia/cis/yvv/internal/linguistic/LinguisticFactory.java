/*
 * Hands out one language detector and one word tokenizer per thread. It builds a new one only when
 * the calling thread has none, or when the one it holds has been de-initialized. Both public
 * getters validate the linguistic properties, then call one synchronized generic routine; a small
 * strategy object supplies that routine with the thread-local slot and the constructor for each
 * kind. Every processor created is also recorded as a weak reference in a shared list.
 * deInitialize walks that list to shut down each processor still reachable and live, then empties
 * it, so each thread gets a fresh processor on its next request.
 */
package com.seldevia.cis.yvv.internal.linguistic;

import com.seldevia.cis.shared.buffer.ThreadLocalManager;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.internal.linguistic.language.DefaultLanguageDetector;
import com.seldevia.cis.yvv.internal.linguistic.language.LanguageDetector;
import com.seldevia.cis.yvv.internal.linguistic.token.WordTokenizer;
import com.seldevia.cis.yvv.internal.linguistic.token.tokenizer.simple.SimpleWordTokenizer;
import com.seldevia.cis.yvv.util.DeInitializable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This LinguisticFactory implements the REUSE of Language Detection and Tokenizer across multiple invocation for a same thread.
 */
public class LinguisticFactory {
  /**
   * Per-thread slots, reached only through the strategy objects below, so the generic routine can
   * treat both kinds of processor alike.
   */
  private static final ThreadLocal<LanguageDetector> LANGUAGE_DETECTOR_PER_THREAD = ThreadLocalManager.createThreadLocal();
  private static final ThreadLocal<WordTokenizer> WORD_TOKENIZER_PER_THREAD = ThreadLocalManager.createThreadLocal();

  // all linguistic processors (i.e. language detector, word tokenizer) ever created,
  // potentially still in use as reusable instances bound to a thread
  // intentionally stored as weak references to prevent resource leakage
  private static final Collection<WeakReference<DeInitializable>> LINGUISTIC_PROCESSORS_TO_DEINITIALIZE = new ArrayList<>();

  //--------------------------------------------------------------------------
  //  Public Methods
  //--------------------------------------------------------------------------

  public static LanguageDetector getOrCreateLanguageDetector(final CISProperties props) throws ConfigurationException {
    // Validation runs before the lookup, so invalid props throw ConfigurationException even when a
    // cached detector would be reused; on reuse, props are otherwise ignored and the detector
    // keeps the settings of the call that built it.
    LinguisticProperty.validate(props);

    return getOrCreateLinguisticProcessor(LanguageDetectorFactory.SINGLETON, props);
  }

  public static WordTokenizer getOrCreateWordTokenizer(final CISProperties props) throws ConfigurationException {
    // Props are validated here although WordTokenizerFactory.create does not use them.
    LinguisticProperty.validate(props);

    return getOrCreateLinguisticProcessor(WordTokenizerFactory.SINGLETON, props);
  }

  /**
   * Cleans up all thread linguistic processor instances in this factory.
   */
  public synchronized static void deInitialize() {
    if (Logger.isDebugEnabled(LinguisticFactory.class)) {
      Logger.logDebug(LinguisticFactory.class, "De-initializing linguistic engines");
    }

    for (WeakReference<DeInitializable> lingProcessorsRef : LINGUISTIC_PROCESSORS_TO_DEINITIALIZE) {
      DeInitializable lingProcessor = lingProcessorsRef.get();
      // A null referent means the processor was already garbage-collected; processors already
      // de-initialized are skipped so each is shut down at most once here.
      if (lingProcessor != null && !lingProcessor.isDeInitialized()) {
        if (Logger.isDebugEnabled(LinguisticFactory.class)) {
          Logger.logDebug(LinguisticFactory.class, "De-initializing linguistic processor=" + lingProcessor);
        }

        lingProcessor.deInitialize();
      }
    }

    // Only the tracking list is emptied; each thread-local slot still holds its de-initialized
    // processor until that thread's next request replaces it.
    LINGUISTIC_PROCESSORS_TO_DEINITIALIZE.clear();
  }

  //--------------------------------------------------------------------------
  //  Private Methods
  //--------------------------------------------------------------------------

  private static synchronized <T extends DeInitializable> T getOrCreateLinguisticProcessor(final LinguisticProcessorFactory<T> factory, final CISProperties props)
      throws ConfigurationException {
    final ThreadLocal<T> threadLocal = factory.getThreadLocal();
    T processor = threadLocal.get();

    if (Logger.isDebugEnabled(LinguisticFactory.class)) {
      Logger.logDebug(LinguisticFactory.class, "Current thread linguistic processor=" + processor + " (isDeInitialized=" +
          (processor == null ? "N/A" : processor.isDeInitialized()) + ") for thread=" + Thread.currentThread());
    }

    // is engine up and running 
    if (processor != null && !processor.isDeInitialized()) {
      if (Logger.isDebugEnabled(LinguisticFactory.class)) {
        Logger.logDebug(LinguisticFactory.class, " ---> reusing thread linguistic processor: " + processor);
      }
    } else {
      // create the linguistic processor which will be kept for subsequent reuse on the same thread
      processor = factory.create(props);
      threadLocal.set(processor);

      // keep track of the newly created processor; use weak referenced to prevent unintended resource leaks
      LINGUISTIC_PROCESSORS_TO_DEINITIALIZE.add(new WeakReference<DeInitializable>(processor));

      if (Logger.isDebugEnabled(LinguisticFactory.class)) {
        Logger.logDebug(LinguisticFactory.class, " ---> creating thread linguistic processor: " + processor);
      }
    }

    return processor;
  }

  //--------------------------------------------------------------------------
  //  Local class
  //--------------------------------------------------------------------------

  private static interface LinguisticProcessorFactory<T> {
    ThreadLocal<T> getThreadLocal();

    T create(final CISProperties props) throws ConfigurationException;
  }

  private static class LanguageDetectorFactory implements LinguisticProcessorFactory<LanguageDetector> {

    private static final LanguageDetectorFactory SINGLETON = new LanguageDetectorFactory();

    //--------------------------------------------------------------------------
    //  Public Methods
    //--------------------------------------------------------------------------

    public ThreadLocal<LanguageDetector> getThreadLocal() {
      return LANGUAGE_DETECTOR_PER_THREAD;
    }

    public LanguageDetector create(final CISProperties props) throws ConfigurationException {
      // The DefaultLanguageDetector constructor throws ConfigurationException when the language
      // profiles cannot be found or loaded.
      return new DefaultLanguageDetector(props);
    }
  }

  private static class WordTokenizerFactory implements LinguisticProcessorFactory<WordTokenizer> {

    private static final WordTokenizerFactory SINGLETON = new WordTokenizerFactory();

    //--------------------------------------------------------------------------
    //  Public Methods
    //--------------------------------------------------------------------------

    public ThreadLocal<WordTokenizer> getThreadLocal() {
      return WORD_TOKENIZER_PER_THREAD;
    }

    public WordTokenizer create(final CISProperties props) {
      // Builds a new SimpleWordTokenizer on every call without reading any property.
      return new SimpleWordTokenizer();
    }
  }
}
