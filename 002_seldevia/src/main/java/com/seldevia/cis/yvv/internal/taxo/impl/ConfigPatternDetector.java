package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.yvv.internal.classification.ClassificationProperty;
import com.seldevia.cis.yvv.taxo.PatternDetector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Detection of patterns which uses the configuration file for the definition
 * of patterns.
 */
public class ConfigPatternDetector implements PatternDetector
{
    /** Prefix used for pattern definitions in the configuration file */
    private static final String PATTERN_TOKEN_PREFIX = "pattern.token.";

    /** Prefix used for pattern values in the configuration file */
    private static final String PATTERN_VALUE_PREFIX = "pattern.value.";

    /** Map of pattern definitions in the configuration file */
    private final Map<String,String> m_patternMap;


    //-------------------------------------------------------------------------
    /**
     * ConfigPatternDetector constructor. It loads the patterns from the
     * pattern definitions file referenced within the configuration file.
     *
     * @param properties the configuration properties
     *
     * @throws ConfigurationException
     */
    public ConfigPatternDetector(CISProperties properties)
        throws ConfigurationException
    {
        // The stream may be null when no file is configured or the file cannot be opened; the
        // detector is then empty.
        this(openPatternDefinitionsFile(properties));
    }


    //-------------------------------------------------------------------------
    /**
     * ConfigPatternDetector constructor. It loads the patterns from an input
     * stream.
     *
     * @param patternDefinitionsStream the pattern definitions stream, may be null
     *
     * @throws ConfigurationException
     */
    public ConfigPatternDetector(InputStream patternDefinitionsStream)
        throws ConfigurationException
    {
        // A null stream yields an empty map rather than an error.
        Map<String,String> patternMap = new HashMap<String,String>();

        if (patternDefinitionsStream != null)
        {
            Properties properties = new Properties();
            try
            {
                // load pattern definitions file
                properties.load(patternDefinitionsStream);
            }
            catch (IOException e)
            {
                // A failure while reading the stream is thrown as a ConfigurationException. A
                // failure while opening the file is only logged.
                throw new ConfigurationException(e);
            }
            finally
            {
                try
                {
                    patternDefinitionsStream.close();
                }
                catch (IOException e)
                {
                    Logger.logError(ConfigPatternDetector.class,
                        "Error while closing pattern definitions", e);
                }
            }


            // loop on the pattern definitions
            for (Object propertyKey : properties.keySet())
            {
                String propertyName = (String) propertyKey;

                // Entries pair up by id. "pattern.token.a=X" together with "pattern.value.a=Y"
                // maps X to Y, so the map key is the token's value, not the id.
                if (propertyName.startsWith(PATTERN_TOKEN_PREFIX))
                {
                    String patternDefinition =
                        properties.getProperty(propertyName);

                    String patternId =
                        propertyName.substring(PATTERN_TOKEN_PREFIX.length());

                    String pattern =
                        properties.getProperty(PATTERN_VALUE_PREFIX + patternId);

                    // A token without a matching value entry is skipped silently.
                    if (pattern != null)
                    {
                        // If two tokens have the same value, the one visited last wins; Properties
                        // key order is unspecified.
                        patternMap.put(patternDefinition, pattern);
                    }
                }
            }
        }

        // populate the map of pattern definitions
        m_patternMap = Collections.unmodifiableMap(patternMap);
    }


    //-------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.seldevia.cis.yvv.taxo.PatternDetector#isPatternDefinition(java.lang.String)
     */
    public boolean isPatternDefinition(String patternName)
    {
        // Lookups use the exact token value from the file, as keys of a HashMap.
        return m_patternMap.containsKey(patternName);
    }


    //-------------------------------------------------------------------------
    /* (non-Javadoc)
     * @see com.seldevia.cis.yvv.taxo.PatternDetector#getPattern(java.lang.String)
     */
    public String getPattern(String patternName)
    {
        return m_patternMap.get(patternName);
    }


    //-------------------------------------------------------------------------
    /**
     * Opens the pattern definitions file referenced within the properties
     * 
     * @param properties the configuration properties
     * @return an input stream to the pattern definitions file
     * @throws ConfigurationException
     */
    private static InputStream openPatternDefinitionsFile(CISProperties properties)
        throws ConfigurationException
    {
        InputStream patternFileStream = null;


        // validate the configuration properties
        ClassificationProperty.validate(properties);

        String patternDefinitionsFilePath =
            ClassificationProperty.PATTERN_DEFINITIONS_FILE.getValue(properties);

        if (patternDefinitionsFilePath != null)
        {
            try
            {
                patternFileStream =
                    FileUtil.getStreamFromClasspath(patternDefinitionsFilePath);
            }
            catch (IOException e)
            {
                // Only logged: the null stream that follows gives an empty detector instead of a
                // failed construction.
                Logger.logError(ConfigPatternDetector.class,
                    "Error while loading pattern definitions", e);
            }
        }
        else
        {
            // A missing path also gives an empty detector.
            Logger.logInfo(ConfigPatternDetector.class,
                "No pattern definitions file");
        }

        return patternFileStream;
    }
}
