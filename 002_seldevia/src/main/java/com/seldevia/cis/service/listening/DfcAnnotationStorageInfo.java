/*
 * Immutable holder of the name of the repository where annotations are stored, handed to
 * annotation listeners.
 */
package com.seldevia.cis.service.listening;

public class DfcAnnotationStorageInfo
{
	private final String m_repositoryName;

	public DfcAnnotationStorageInfo(String p_repositoryName)
	{
		m_repositoryName = p_repositoryName;
	}

	public String getRepositoryName()
	{
		return this.m_repositoryName;
	}
}
