package com.seldevia.cis.yvv.internal.classification;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.classification.Classifier;
import com.seldevia.cis.yvv.classification.ClassifierFactory;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticProperty;
import com.seldevia.cis.yvv.internal.pattern.PatternCompiler;
import com.seldevia.cis.yvv.internal.pattern.PatternMatcher;
import com.seldevia.cis.yvv.internal.taxo.impl.PatternAtomImpl;
import com.seldevia.cis.yvv.internal.taxo.impl.TaxoSupportData;

import java.util.regex.PatternSyntaxException;

/**
 * Implementation of the {@link ClassifierFactory} interface.
 */
public class ClassifierFactoryImpl implements ClassifierFactory {

  /** Taxonomy support data. */
  private final TaxoSupportData m_taxoSupportData;

  /** Pattern matcher for checking if patterns are matching. */
  private final PatternMatcher m_patternMatcher;

  /** Flag which indicates if stemming is enabled. */
  private final boolean m_stemmingEnabled;

  /**
   * Constructor of the classifier factory.
   * @param taxoSupportData taxonomy support data
   * @throws ConfigurationException if any configuration error
   */
  public ClassifierFactoryImpl(final TaxoSupportData taxoSupportData)
    throws ConfigurationException {
    final CISProperties props = taxoSupportData.getProperties();
    // Properties are validated before any pattern is compiled, so a bad configuration fails first.
    ClassificationProperty.validate(props);
    LinguisticProperty.validate(props);
    m_taxoSupportData = taxoSupportData;
    m_patternMatcher = compilePatterns();
    final boolean stemmingAllowed =
        LinguisticProperty.STEMMING_ALLOWED.getBooleanValue(props);
    // Stemming is enabled only when the configuration allows it and the taxonomy needs it.
    m_stemmingEnabled = stemmingAllowed && m_taxoSupportData.isStemmingNeeded();
  }

  /** {@inheritDoc} */
  @Override
  public Classifier create() throws ConfigurationException {
    // Every classifier created here shares this factory's support data and its single compiled
    // pattern matcher.
    return new ClassifierImpl(m_taxoSupportData, m_patternMatcher,
        m_stemmingEnabled);
  }

  /**
   * Compiles all pattern atoms and returns the resulting pattern matcher.
   * @return the pattern matcher using the patterns from the provided taxonomy
   * @throws ConfigurationException if any error occurs during compilation
   */
  private PatternMatcher compilePatterns()
    throws ConfigurationException {
    final PatternCompiler patternCompiler = new PatternCompiler();
    // The first invalid pattern aborts the whole compilation.
    for (final PatternAtomImpl pat : m_taxoSupportData.getPatternMap().values()) {
      try {
        patternCompiler.addPattern(pat);
      } catch (final PatternSyntaxException e) {
        // The syntax exception is replaced by one that names the atom, and its own message and
        // cause are not kept.
        throw new ConfigurationException("Invalid pattern (name="
            + pat.getName() + ", pattern=" + pat.getPattern() + ")");
      }
    }
    return patternCompiler.compile();
  }

}
