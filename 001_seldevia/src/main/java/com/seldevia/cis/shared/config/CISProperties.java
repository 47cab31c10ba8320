package com.seldevia.cis.shared.config;

import com.seldevia.cis.shared.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;

/**
 * The CIS configuration properties.
 *
 */
public class CISProperties {

    /**
     * Resolved from the classpath by the no-argument constructor.
     */
    private static final String CIS_PROPERTIES_FILE = "cis.properties";

    /**
     * Filled once by the constructor; after that it changes only through removeProperty and the
     * test-only setter.
     */
    final private Properties m_properties;

    /**
     * Extracts all the properties of the default properties file.
     * @throws IOException if problem occurs when reading properties
     */
    public CISProperties() throws IOException {
        this(CIS_PROPERTIES_FILE);
    }

    /**
     * Extracts all the properties of the specified properties file.
     * @param propertyFile where the properties come from
     * @throws IOException if problem occurs when properties file was not found or by reading it 
     */
    public CISProperties(String propertyFile) throws IOException {
        m_properties = new Properties();
        InputStream in = FileUtil.getStreamFromClasspath(propertyFile);
        try {
            m_properties.load(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Gets the property value of the given property name.
     * @param propertyName name of the property to be returned.
     * @return A string value corresponding to the given property name
     */
    String getProperty(String propertyName) {
        // Returns null when the key is absent; values come back as stored, untrimmed.
        return m_properties.getProperty(propertyName);
    }

    /**
     * Removes a property from the map.
     * @param propertyName name of the property to be removed
     * @see Map.remove
     */
    void removeProperty(String propertyName) {
        m_properties.remove(propertyName);
    }

    /**
     * Returns properties that starts with a specific name
     * @param nameSpace - the namespace to search for
     * @return - a list of all properties with the namespace
     */
    Iterable<String> getProperties(String nameSpace) {
        // Matching keys are copied into a new list, so callers may remove properties while
        // iterating the result. Key order follows the hashtable and is unspecified.
        Collection<String> properties = new ArrayList<String>(20);
        Set<Object> propertiesName = m_properties.keySet();
        for (Object propertyKey : propertiesName) {
            String propertyName = (String)propertyKey;
            if (propertyName.startsWith(nameSpace)) {
                properties.add(propertyName);
            }
        }
        return properties;
    }

    /**
     * Replaces a property in the set of properties of the given name.
     * During execution of component JUnit tests only!
     *
     * @param propertyName name of the property to be replaced
     * @param propertyValue new value for the property
     */
    public void setProperty_FOR_TESTS_ONLY(String propertyName, String propertyValue) {
        // A value set here after its namespace was validated is not checked again.
        m_properties.setProperty(propertyName, propertyValue);
    }
}
