package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.yvv.analysis.AnalysisPlanStep;

/**
 * Representation of the parsed content of the <metadata-extraction> section.
 */
public interface MetadataAssignmentConfiguration
extends AnalysisPlanStep
{
	/**
	 * Assigns nothing. Every metadata name maps to null. This is the parser's default when no
	 * section is configured.
	 */
	static final public MetadataAssignmentConfiguration NO_ASSIGNMENT_CONFIGURATION = new MetadataAssignmentConfiguration()
	{
		public String getAssignedAttributeName (String metadataName)
		{
			return null;
		}
	};

	/**
	 * Identity mapping, so each metadata value goes to an attribute of the same name. For example,
	 * "Issued Date" goes to "Issued Date".
	 */
	static final public MetadataAssignmentConfiguration ASSIGN_ALL_CONFIGURATION = new MetadataAssignmentConfiguration()
	{
		public String getAssignedAttributeName (String metadataName)
		{
			return metadataName;
		}
	};


	/**
	 * @return the name of the attribute where the given metadata should be assigned, or null if it should not be assigned
	 */
	String getAssignedAttributeName (String metadataName);
}
