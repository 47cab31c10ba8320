/*
 * Detects the language of a text with the langdetect library, loading its language profiles once
 * per class from the "langdetect/profiles" classpath resource. The first construction triggers the
 * load, and later constructions return early on the static flag. De-initializing only marks the
 * instance; the profiles stay loaded. Texts under 20 characters give null, longer texts are cut to
 * their first 10000 characters, and the code the library returns is parsed into a Language.
 */
package com.seldevia.cis.yvv.internal.linguistic.language;

import com.cybozu.labs.langdetect.Detector;
import com.cybozu.labs.langdetect.DetectorFactory;
import com.cybozu.labs.langdetect.LangDetectException;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LinguisticException;
import com.seldevia.cis.yvv.status.Issue;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class DefaultLanguageDetector extends LanguageDetector {

  /**
   * Below this many characters no detection is attempted.
   */
  private static final int MINIMUM_SEMANTIC_LENGTH = 20;

  /** true if language profiles are loaded by init() */
  private static boolean s_initialized = false;

  /** true once deInitialize() was called; LinguisticFactory then replaces this detector */
  private boolean m_deInitialized = false;

  //--------------------------------------------------------------------------
  //  Constructor
  //--------------------------------------------------------------------------

  public DefaultLanguageDetector(final CISProperties props) throws ConfigurationException {
    super(props);
    init();
  }

  //--------------------------------------------------------------------------
  //  Private Methods
  //--------------------------------------------------------------------------

  private static synchronized void init() throws ConfigurationException {
    if (s_initialized) {
      return;
    }

    final URL profilesURL = LanguageDetector.class.getClassLoader().getResource("langdetect/profiles");
    if (profilesURL == null) {
      throw new ConfigurationException("Language profiles not found");
    }

    try {
      // The resource must resolve to a file: URI, since the File(URI) constructor rejects any
      // other scheme.
      DetectorFactory.loadProfile(new File(profilesURL.toURI()));
    } catch (final LangDetectException be) {
      throw new ConfigurationException(be);
    } catch (final URISyntaxException e) {
      throw new ConfigurationException(e);
    }

    // Set only after a successful load, so a failed load is tried again by the next constructor.
    s_initialized = true;
  }

  //--------------------------------------------------------------------------
  //  LanguageDetector Methods
  //--------------------------------------------------------------------------
  @Override
  public boolean isDeInitialized() {
    return m_deInitialized;
  }
  @Override
  public void deInitialize() {
    m_deInitialized = true;
  }
  @Override
  protected Language detectLanguageInternal(final CharSequence text) throws LinguisticException {
    final int max_buffer_size = 10000;

    // For example, a 19-character text returns null with no library call and no error.
    if (text.length() < MINIMUM_SEMANTIC_LENGTH) {
      return null;
    }

    final String lang;
    try {
      final Detector detector = DetectorFactory.create();

      // Note: make statistical seed fixed to always get same result
      DetectorFactory.setSeed(0);

      final int length = text.length();
      // only the first max_buffer_size characters are passed to the detector
      if (length > max_buffer_size) {
        final CharSequence text_shortened = text.subSequence(0, max_buffer_size);
        detector.append(text_shortened.toString());
      } else {
        detector.append(text.toString());
      }

      lang = detector.detect();
    } catch (final LangDetectException e) {
      // Library failures become a LinguisticException, which detectLanguage turns into an error
      // status.
      throw new LinguisticException(Issue.LANGUAGE_DETECTION_ERROR, e);
    }

    return Language.parseLanguage(lang);
  }
}
