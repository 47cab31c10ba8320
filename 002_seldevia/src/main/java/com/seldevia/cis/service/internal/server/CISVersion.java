/*
 * Reads the build number and build date once, when the class is loaded, from a properties resource
 * on the class path. Both fall back to "?" if the resource is absent or cannot be read.
 */
package com.seldevia.cis.service.internal.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class CISVersion
{
  private static final String VERSION_FILE = "CISVersion.properties";
  private static String BUILD_NUMBER;
  private static String BUILD_DATE;

  static
  {
    Properties properties = readProperties();
    if (properties != null) {
      // A key missing from the file gives null here, not "?".
      BUILD_NUMBER = properties.getProperty("build.version");
      BUILD_DATE = properties.getProperty("build.date");
    } else {
      BUILD_NUMBER = "?";
      BUILD_DATE = "?";
    }
  }

  private static Properties readProperties()
  {
    ClassLoader loader = CISVersion.class.getClassLoader();
    // Resolved by the class loader of this class, so the file is searched for at the root of its
    // class path.
    InputStream stream = loader.getResourceAsStream("CISVersion.properties");
    if (stream != null) {
      Properties properties = new Properties();
      try {
        try {
          properties.load(stream);
          return properties;
        } finally {
          // The stream is closed whether or not loading succeeds; an IOException from either step
          // makes the method return null.
          stream.close();
        } } catch (IOException e) {
      }
    }
    return null;
  }

  public static String getBuildNumber()
  {
    return BUILD_NUMBER;
  }

  public static String getBuildDate()
  {
    return BUILD_DATE;
  }
}
