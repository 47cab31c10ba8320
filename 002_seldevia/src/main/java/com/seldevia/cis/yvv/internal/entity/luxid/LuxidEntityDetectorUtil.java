package com.seldevia.cis.yvv.internal.entity.luxid;

/**
 * Static utility methods for luxid entity detection.
 */
public class LuxidEntityDetectorUtil {

  /**
   * Tells whether to sort entities alphabetically.
   */
  public static void sortAlphabetically(boolean enable) {
    // This calls a static method of FilterFinalize, so the setting is not tied to any detector
    // instance.
    FilterFinalize.sortAlphabetically(enable);
  }

  /**
   * Tells whether discarded entities with no confidence must be kept.
   */
  public static void keepDiscardedEntities(boolean enable) {
    // This is also a static call, so it is not tied to any detector instance.
    FilterFinalize.keepDiscardedEntitiesWithNoConfidence(enable);
  }
}
