/*
 * Declares the configuration properties in the "cis.linguistic" namespace, plus a static check of
 * a property set against that namespace. The single property, stemming.allowed, is an optional
 * boolean that defaults to "true".
 */
package com.seldevia.cis.yvv.internal.linguistic;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.CISProperty;
import com.seldevia.cis.shared.config.ConfigurationException;

public class LinguisticProperty extends CISProperty {

  private static final String NAME_SPACE = "cis.linguistic";

  public static final LinguisticProperty STEMMING_ALLOWED = new LinguisticProperty("stemming.allowed", CISProperty.PropertyType.BOOLEAN, false, "true");

  private LinguisticProperty(final String name, final CISProperty.PropertyType type, final boolean isRequired, final String defaultValue) {
    super(name, type, isRequired, defaultValue);
  }

  protected String getNameSpace() {
    return NAME_SPACE;
  }

  public static void validate(final CISProperties props) throws ConfigurationException {
    // Delegates to the inherited namespace check, which may throw ConfigurationException.
    validateProperties(NAME_SPACE, props);
  }

}
