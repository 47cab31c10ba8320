package com.seldevia.cis.yvv.taxo;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.internal.taxo.impl.TaxoBuilderImpl;

/**
 * Factory helper for
 * {@link TaxoBuilder} instance creation
 *
 * @see TaxoBuilder
 */
public class TaxoBuilderFactory {
    /**
     * Creates a new taxonomy builder
     *
     * @param props the taxonomy builder configurable parameters
     *
     * @return new taxonomy builder instance
     *
     * @throws com.seldevia.cis.shared.config.ConfigurationException
     *                              if props contain errors, that prevents the instance to load
     *                              correctly
     */
    public static TaxoBuilder createTaxoBuilder(final CISProperties props) throws ConfigurationException {
        // Returns a new builder on every call. This factory never shares or reuses a builder.
        return new TaxoBuilderImpl(props);
    }
}
