/*
 * Checked exception raised when metadata extraction fails; MetadataExtractorImpl catches it and
 * turns it into an error status.
 */
package com.seldevia.cis.yvv.internal.metadata.extractor;

public class MetadataExtractionException extends Exception
{

	public MetadataExtractionException(String message)
	{
		super(message);
	}

	public MetadataExtractionException(Throwable cause)
	{
		super(cause);
	}

	public MetadataExtractionException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
