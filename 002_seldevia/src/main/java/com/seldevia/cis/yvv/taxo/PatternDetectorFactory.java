package com.seldevia.cis.yvv.taxo;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.internal.taxo.impl.ConfigPatternDetector;

/**
 * Provides access to create a configured pattern detector instance
 *
 * @see com.seldevia.cis.yvv.internal.taxo.impl.ConfigPatternDetector
 */
public class PatternDetectorFactory {
    /**
     * Creates a new pattern detector using the given properties
     *
     * @param props properties that may be accessed by a pattern detector
     * @throws com.seldevia.cis.shared.config.ConfigurationException
     *                                               if props contain errors, that prevents the instance to load
     *                                               correctly
     */
    public static PatternDetector create(final CISProperties props) throws ConfigurationException {
        // Builds a new detector on every call, with nothing cached. Callers needing one shared
        // detector must keep the instance themselves.
        return new ConfigPatternDetector(props);
    }
}
