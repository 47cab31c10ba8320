/*
 * Server lifecycle states, each with a display name and a flag for intermediate startup phases.
 * Only STARTING, CREDENTIALS_OK, WAIT_FOR_PWD and WAIT_FOR_ENABLE report isStarting as true.
 */
package com.seldevia.cis.service.server;

public enum CISServerStatus
{
	INITIALIZED("INITIALIZED", false),
	STARTING("STARTING", true),
	CREDENTIALS_OK("STARTING - CREDENTIALS ARE OK", true),
	WAIT_FOR_PWD("WAITING FOR CONTENT SERVER CREDENTIALS", true),
	WAIT_FOR_ENABLE("WAITING FOR THE DOCBASE TO BE ENABLED", true),
	STARTED("STARTED", false),
	STOPPING("STOPPING", false),
	STOPPED("STOPPED", false);
	
	private final String m_name;
	private final boolean m_starting;
	
	CISServerStatus(String p_name, boolean p_starting)
	{
		m_name = p_name;
		m_starting = p_starting;
	}

	public String getName()
	{
		return m_name;
	}

	public boolean isStarting()
	{
		return m_starting;
	}
}
