package com.seldevia.cis.yvv.entity;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.internal.entity.luxid.LuxidEntityDetector;
import com.seldevia.cis.yvv.internal.entity.luxid.LuxidException;

/**
 * A factory class for creating entity detector objects.
 * 
 */
public class EntityDetectorFactory {

    public EntityDetectorFactory(CISProperties properties)
    {
        // Only checked when assertions are enabled.
        assert properties != null;
        m_properties = properties;
    }
    
    /** 
     * Creates an entity detector.
     * @return an entity detector that can extract entities from text.
     * @throws ConfigurationException if the entity detector could not be created.
     */
    public EntityDetector create() throws ConfigurationException
    {
        // Every call builds a new detector. A LuxidException is wrapped, so callers handle only
        // ConfigurationException.
        try {
            return new LuxidEntityDetector (m_properties);
        }
        catch (LuxidException e)
        {
            throw new ConfigurationException(e);
        }
    }
    
    /**
     * Releases the resources held by the entity detector.
     */
    public static void deInitialize()
    {
        // Static, so it affects all detectors, not just those from one factory instance.
        LuxidEntityDetector.deInitialize();
    }
    
    private final CISProperties m_properties;
}
