package com.seldevia.cis.service.jmx;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.CISProperty;
import com.seldevia.cis.shared.config.ConfigurationException;

/**
 *
 * JMX agent configuration properties<br>
 */
public class JMXAgentProperty extends CISProperty {
    /* JMX agent properties */
    public static final JMXAgentProperty JMX_AGENT_PORT = new JMXAgentProperty("port", PropertyType.INTEGER, false, "8061");

    /**
     * NAME_SPACE is a compile-time constant, so it is already set when JMX_AGENT_PORT is created
     * above it.
     */
    private static final String NAME_SPACE = "cis.jmx.agent";

    /*
    * private constructor because object is a light enumeration
    */
    private JMXAgentProperty(String name, PropertyType type, boolean required, String defaultValue) {
        // The default "8061" matches JMX_PORT_DEFAULT in CISJMXCaller. If one changes, the other
        // must change too.
        super(name, type, required, defaultValue);
    }

    /**
     * Return the namespace related to this property set
     *
     * @return The namespace
     */
    protected String getNameSpace() {
        return NAME_SPACE;
    }

    /**
     * Validate property values
     */
    public static void validate(CISProperties properties) throws ConfigurationException {
        // This checks every property registered under the cis.jmx.agent namespace against the
        // given properties.
        validateProperties(NAME_SPACE, properties);
    }
}
