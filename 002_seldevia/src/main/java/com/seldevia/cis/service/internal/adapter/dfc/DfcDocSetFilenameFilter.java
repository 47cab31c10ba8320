/*
 * Accepts file names ending in a fixed suffix; the private constructor leaves callers with only
 * the two shared filters for configuration and run property files.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import java.io.File;
import java.io.FilenameFilter;

class DfcDocSetFilenameFilter
implements FilenameFilter
{
	private final String m_suffix;
	
	private DfcDocSetFilenameFilter(String suffix)
	{
		m_suffix = suffix;
	}
	
	public boolean accept(File dir, String name) {
		return name.endsWith(m_suffix);
	}

	static final FilenameFilter CONF_FILTER = new DfcDocSetFilenameFilter("_conf.properties");
	static final FilenameFilter RUN_FILTER = new DfcDocSetFilenameFilter("_run.properties");

}
