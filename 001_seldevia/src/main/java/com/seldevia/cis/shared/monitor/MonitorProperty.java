/*
 * Declares the configuration property under the cis.monitor namespace that turns the
 * releasable-resource monitor on. validate() checks a property set against that namespace through
 * the inherited validation helper.
 */
package com.seldevia.cis.shared.monitor;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.CISProperty;
import com.seldevia.cis.shared.config.ConfigurationException;

public class MonitorProperty extends CISProperty
{
    /**
     * Typed as STRING with default "false", so the monitor stays off when the property is absent.
     */
    public static final MonitorProperty RELEASABLE_RESOURCE_ENABLED = new MonitorProperty
            ( "releasable_resource.enabled", PropertyType.STRING, false, Boolean.toString(false) );

	/**
	 * This is a compile-time constant, so it can be used even though it is declared after the
	 * static instance above.
	 */
	private static final String NAME_SPACE = "cis.monitor";

	private MonitorProperty(String name, PropertyType type, boolean required, String defaultValue) 
	{
		super(name, type, required, defaultValue);
	}
	
	//---------------------------------------------------------------------------------------------

	@Override
	protected String getNameSpace()
	{
		return NAME_SPACE;
	}

	public static void validate(CISProperties props) throws ConfigurationException
	{
		validateProperties(NAME_SPACE, props);
	}
}
