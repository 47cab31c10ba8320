package com.seldevia.cis.yvv.internal.classification;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.CISProperty;
import com.seldevia.cis.shared.config.ConfigurationException;

/**
 * Classification properties.
 */
public class ClassificationProperty extends CISProperty {

  // -----------------------------------------------------------------------
  // Limit properties
  // -----------------------------------------------------------------------
  /**
   * Maximum content size to accept as input.
   */
  public static final ClassificationProperty MAX_CONTENT_SIZE =
      new ClassificationProperty("limit.max_content_size",
          PropertyType.INTEGER, /* not required */false, "1000000");
  /**
   * Hang detection timeout.
   */
  public static final ClassificationProperty HANG_DETECTION_TIMEOUT =
      new ClassificationProperty("limit.hang_detection_timeout",
          PropertyType.INTEGER, false, Integer.toString(600));

  // -----------------------------------------------------------------------
  // Matching properties
  // -----------------------------------------------------------------------
  /**
   * Matching sliding window size.
   */
  public static final ClassificationProperty MATCHING_WINDOW_SIZE =
      new ClassificationProperty("matching_window_size", PropertyType.INTEGER,
          false, "1000");

  // -----------------------------------------------------------------------
  // Pattern properties
  // -----------------------------------------------------------------------
  /**
   * Pattern definitions file.
   */
  public static final ClassificationProperty PATTERN_DEFINITIONS_FILE =
      new ClassificationProperty("patterns.file", PropertyType.CLASSPATH_FILE,
          /* not required */false);

  /**
   * Property name space.
   */
  private static final String NAME_SPACE = "cis.classification";

  /**
   * Used for properties that have no default value.
   */
  private ClassificationProperty(String pathSuffix, PropertyType type,
      boolean required) {
    super(pathSuffix, type, required);
  }

  /**
   * The default is passed as a string, even for integer properties such as the limits above.
   */
  private ClassificationProperty(String pathSuffix, PropertyType type,
      boolean required, String defaultValue) {
    super(pathSuffix, type, required, defaultValue);
  }

  /**
   * Validates the system properties and categorizer properties set by the
   * calling application.
   * @param props the properties set by the calling application
   * @throws ConfigurationException if validation failed
   */
  public static void validate(CISProperties props)
      throws ConfigurationException {
    // Validation covers only properties under this class's name space.
    validateProperties(NAME_SPACE, props);
  }

  protected String getNameSpace() {
    // NAME_SPACE is a compile-time constant, so it already holds its value while the static
    // constants declared before it are constructed.
    return NAME_SPACE;
  }
}
