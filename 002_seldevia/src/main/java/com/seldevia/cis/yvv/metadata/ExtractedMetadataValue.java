package com.seldevia.cis.yvv.metadata;

import com.seldevia.cis.yvv.analysis.AnalysisResult;

/**
 * That interface represents some metadata values, and the position within the
 * source files from which they were extracted. That object must have a valid
 * implementation of the equals method.
 *
 */
public interface ExtractedMetadataValue extends AnalysisResult {

	/**
	 * Retrieves the value for the extracted metadata.
	 *
	 * @return						The extracted metadata value. Cannot be <code>null</code>.
	 */
	String getValue();

	/**
	 * Retrieves the sources of this metadata value.
	 *
	 * @return						The source of the extracted metadata value. Cannot be null.
	 */
	ExtractedMetadataSource getSource();

}
